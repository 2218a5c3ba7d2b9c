# Makes the window layouts src/main/assets/ui/<layer>.ui from the spec below (run: python3 tools/make_layouts.py).
#
# Format read by pmsj.work.widget.Screen.parseLayout (big-endian, strings as DataOutputStream.writeUTF):
#   root:   i32 layer | u8 1 | RECORD | s8 focus (-1 none, else child id - layer id) | u8 0 | u8 0 | s8 childCount
#   child:  i32 id | u8 type | RECORD | body
#   RECORD: 4 x u8 0 | s16 x | s16 y | s16 w | s16 h | i32 color 0 | u8 options (0x08 visible, 0x04 interactive)
#   bodies: slot (2)  str caption | i32 icon (0 none) | u8 frame | u8 0
#           list (4)  u8 0 | str items ("_" between) | u8 2 | u8 itemW | u8 itemH | u8 0
#           edit (7)  u8 maxLen | str title | u8 mode (0x10 text, 0x08 number, 0x02 password)
#           text (11) str lines ("_" between, "null" none)
#           grid (12) u8 cols | widths | u8 rows | heights | u8 0
# Coordinates are absolute screen pixels on a 320x480 screen; WindowManager centres a smaller window
# and moves its children with it.
#
# Spec lines:
#   @LAYER x y w h opts [focus=ID]       starts a layout (the window's own rectangle)
#   ID slot x y w h opts [caption [icon [frame]]]
#   ID list x y w h opts itemW itemH [items]
#   ID edit x y w h opts maxLen title [text|number|password]
#   ID text x y w h opts [lines]
#   ID grid x y w h opts W1,W2,.. H1,H2,..    (x, y, opts used; w and h come from the sizes)
# opts: v = visible, i = interactive, - = hidden and inert; "vi" for buttons, editors and lists.
# '#' starts a comment; quote captions that hold spaces.

import os
import shlex
import struct
import sys

SPEC = r"""
# ---- start path -------------------------------------------------------------------------------

# 310 MainMenuPage: title picture and the 8 menu buttons (pictures set by the class); login panel 2 is added by code
@310 0 0 320 480 v
310009 slot 60 40 200 48 v
310010 slot 115 140 90 26 vi
310011 slot 115 174 90 26 vi
310012 slot 115 208 90 26 vi
310013 slot 115 242 90 26 vi
310014 slot 115 276 90 26 vi
310015 slot 115 310 90 26 vi
310016 slot 115 344 90 26 vi

# 2 LoginScreen, embedded in 310 (root interactive so the menu routes touches into it)
@2 20 100 280 300 vi
2004 slot 30 115 60 26 v
2005 slot 30 150 60 26 v
2015 edit 95 115 175 26 vi 20 账号 text
2016 edit 95 150 175 26 vi 20 密码 password
2025 slot 40 190 20 20 vi
2026 slot 62 192 16 16 v
2024 slot 150 190 20 20 vi
2027 slot 172 192 16 16 v
2006 slot 40 222 100 26 vi
2010 slot 160 222 100 26 vi
2029 slot 40 256 100 26 vi
2028 slot 160 256 100 26 vi
2031 slot 40 292 180 26 vi
2034 slot 230 292 40 26 v
2032 slot 40 326 100 26 vi
2033 slot 160 326 100 26 vi
2021 slot 100 362 100 26 vi

# 10 ServerPicker: grid of name / status rows (rows grow with the server list)
@10 0 0 320 480 v
10016 grid 20 40 0 0 vi 200,80 30

# 14 RoleSelectPage: 3 role rows, portrait and details
@14 0 0 320 480 v
14001 grid 50 40 0 0 vi 60,200 92,92,92

# 354 CreateRoleScreen: three prev/selector/next rows, preview, name field, buttons
@354 0 0 320 480 v
354001 slot 10 40 60 35 v
354004 slot 80 40 28 35 vi
354006 slot 112 40 100 35 vi
354005 slot 216 40 28 35 vi
354002 slot 10 85 60 35 v
354007 slot 80 85 28 35 vi
354009 slot 112 85 100 35 vi
354008 slot 216 85 28 35 vi
354003 slot 10 130 60 35 v
354010 slot 80 130 28 35 vi
354012 slot 112 130 100 35 vi
354011 slot 216 130 28 35 vi
354018 slot 270 40 35 35 vi
354013 slot 20 180 130 130 v
354014 slot 160 180 140 130 v
354015 edit 80 325 160 26 vi 10 昵称
354016 slot 40 365 110 26 vi 确定
354017 slot 170 365 110 26 v

# 61 MapLoadingPanel: title lines, progress bar row (61002), status label
@61 0 0 320 480 v
61001 text 20 40 280 150 v
61002 text 40 330 240 8 v
61003 slot 40 350 240 20 v

# 3 MainGameScreen: transparent over the map; quick bar, messages, coordinates, map name, countdown
@3 0 0 320 480 v
3010 slot 110 2 100 20 v
3009 slot 110 22 100 20 v
3011 grid 140 60 0 0 - 40 20
3008 text 5 300 310 100 v
3005 grid 48 448 0 0 vi 28,28,28,28,28,28,28,28 30

# 309 LevelUpScene, embedded in 3
@309 40 120 240 200 v
309001 text 80 130 194 180 v

# 1 TextDialog: message (six lines) and the optional text field
@1 20 125 280 230 v
1001 text 30 133 260 134 v
1002 edit 30 275 260 26 vi 20 "" text

# 50 MessageBox: message lines
@50 20 200 280 80 v
50001 text 30 210 260 60 v

# 28 PopupMenu (also 29, 30): the item list, resized by show()
@28 110 200 100 80 v
28001 list 115 205 90 70 vi 90 35
# 114 AccountPasswordPanel: labels and fields, stacked by the class (relayoutItems); captions the class sets only in some modes
@114 0 0 320 480 v
114001 slot 20 40 280 20 v 账号：
114007 edit 20 62 280 26 vi 16 账号 text
114013 slot 20 90 280 20 v 原密码：
114014 edit 20 112 280 26 vi 13 原密码 password
114002 slot 20 140 280 20 v 密码：
114008 edit 20 162 280 26 vi 13 密码 password
114012 slot 20 190 280 20 v 确认密码：
114011 edit 20 212 280 26 vi 13 确认密码 password
114009 slot 110 250 100 26 vi 确定

# 9 MessagePanel (also 178, 317, 370, 422): header and selectable body
@9 0 0 320 480 v
9002 text 10 30 300 40 v
9003 text 10 72 300 360 vi

# 23 SettingsPanel (also 216 MessageLog): the settings menu
@23 0 0 320 480 v
23003 text 10 30 300 400 vi

# 352 NetworkPanel: looks up nothing
@352 20 140 280 200 v

# ---- other windows ----------------------------------------------------------------------------

# 4 ChoicePanel: looks up nothing
@4 20 140 280 200 v

# 5 BagPanel (also 11 ItemTradePanel): tabs 5001 (item categories 0-3 and quest items; clear of the list's row counter
# at their right), row list 5002, detail 5003, money 5004, weight 5006
@5 0 0 320 480 v
5001 list 10 30 265 26 vi 53 26 1_2_3_4_任务
5002 text 10 60 300 220 vi
5003 text 10 284 300 100 v
5004 text 10 388 145 24 v
5006 text 165 388 145 24 v

# 6 ItemListScreen: portrait, info, two lists (the right one, offered tasks, shown when it has some),
# two rows (thin rules: the right list goes 10 below 6009), text field (shown for an input record only)
@6 0 0 320 480 v
6001 slot 10 30 50 50 v
6004 text 65 30 245 50 v
6008 slot 10 84 300 6 v
6006 text 10 106 145 150 vi
6007 text 165 106 145 150 i
6009 slot 10 260 300 6 v
6005 edit 20 284 280 26 i 20 "" text

# 7 ShopScreen: title, action/detail buttons (hidden by the class in the 仙石/仙晶 shops, which move the
# balance lines up in their place), balance lines, lists and detail
@7 0 0 320 480 v
7001 slot 20 30 280 20 v
7005 slot 20 54 130 26 vi 卖出
7006 slot 170 54 130 26 vi 装备
7007 text 10 84 145 40 v
7008 text 165 84 145 40 v
7002 text 10 128 300 172 vi
7003 text 10 304 300 130 v

# 8 CharacterScreen (also a page of tab window 31): portrait, info, buttons, item grid
@8 0 56 320 386 vi
8031 slot 10 60 300 24 vi
8011 slot 10 88 60 60 v
8005 text 75 88 235 156 v
8020 text 10 246 300 84 v
8030 slot 10 334 95 26 vi 升级
8032 slot 112 334 95 26 vi
8033 slot 215 334 95 26 vi 称号
8035 grid 20 366 0 0 vi 40,40,40,40,40,40,40 40

# 16 SearchPanel: chat lines
@16 0 0 320 480 v
16001 text 10 30 300 400 vi

# 18 EquipPanel: 11 equipment slots 18101..18111, outer, mount, two seals, history grid, info, action list 18005 (its 8 actions in onChildAttached order)
@18 0 0 320 480 v
18009 slot 10 30 300 22 v
18101 slot 10 56 36 36 vi
18102 slot 50 56 36 36 vi
18103 slot 90 56 36 36 vi
18104 slot 130 56 36 36 vi
18105 slot 170 56 36 36 vi
18106 slot 210 56 36 36 vi
18107 slot 10 96 36 36 vi
18108 slot 50 96 36 36 vi
18109 slot 90 96 36 36 vi
18110 slot 130 96 36 36 vi
18111 slot 170 96 36 36 vi
18116 slot 210 96 36 36 vi
18117 slot 250 56 36 36 vi
18120 slot 250 96 36 36 vi
18121 slot 274 136 36 36 vi
18122 grid 10 136 0 0 vi 36,36,36,36,36,36,36 36
18001 text 10 176 300 150 v
18005 list 10 330 300 52 vi 75 26 宠物_赠送_组队_加好友_黑名单_私聊_神通_其他
18032 text 10 384 300 52 vi

# 20 MenuPanel: message lines
@20 0 0 320 480 v
20001 text 10 30 300 400 vi

# 21 ChatScreen: tabs (the labels switchChannel uses), messages, target field, popup/menu buttons, input, send
@21 0 0 320 480 v
21015 list 5 30 310 26 vi 62 26 世界_设置_表情_宠物_物品
21003 text 5 60 310 300 vi
21001 edit 5 366 120 26 vi 12 ""
21008 slot 5 398 40 26 vi 最近
21009 slot 47 398 40 26 v
21010 edit 90 398 170 26 vi 60 ""
21002 slot 265 398 50 26 vi 发送

# 26 ItemListPanel: list and info
@26 0 0 320 480 v
26003 text 10 30 300 260 vi
26004 text 10 294 300 140 v

# 31 TabPanel (also 32): the tab bar; the pages (layers 8 133 358 321 / 141 137 134 138) sit below it
@31 0 0 320 480 v
31001 list 5 28 310 26 vi 77 26

# 44 AddressPanel (also 325 CraftPanel): looks up nothing
@44 0 0 320 480 v

# 45 WorldMapPanel: markers are built by the class
@45 0 0 320 480 v

# 46 AutoPathPanel: coordinates
@46 0 0 320 480 v
46004 text 10 384 300 48 v

# 47 PetListScreen: icon / text rows (rows grow with the list)
@47 0 0 320 480 v
47003 grid 10 30 0 0 vi 50,250 50

# 70 ConfirmPanel, 71 GroupPanel: look up nothing
@70 20 140 280 200 v
@71 0 0 320 480 v

# 74 PetTaskWindow: title, content, reward and item grids (slot / entry), buttons, timer, description;
# relayoutItems stacks them from the first (74005, 放弃 or 接受) down; 74006 shows in mode 14 only
@74 0 0 320 480 v
74005 slot 10 30 110 26 vi 放弃
74001 text 10 58 300 22 v
74002 text 10 82 300 120 vi
74015 slot 10 204 300 20 v 任务提示
74017 text 10 226 300 44 v
74011 grid 10 272 0 0 vi 45,250 40
74016 slot 10 314 300 20 v 任务奖励
74004 grid 10 336 0 0 vi 45,250 40
74009 text 10 380 300 22 v
74006 slot 10 406 110 26 i 提交

# 80 TradeScreen: header and member list
@80 0 0 320 480 v
80003 text 10 30 300 26 v
80002 text 10 78 300 356 vi

# 83 ExpPanel, 103 ElementForgePanel: look up nothing
@83 0 0 320 480 v
@103 0 0 320 480 v

# 104 MailboxPanel (also 337 MentorRewardScreen, which moves the list under the buttons): two buttons, header (clear of
# the list's row counter), list
@104 0 0 320 480 v
104001 slot 20 30 130 26 vi 全部提取
104002 slot 170 30 130 26 vi 全部丢弃
104004 text 10 60 265 26 v
104003 text 10 90 300 340 vi

# 105 PetFusionScreen: pet picture, main/assist slots, fuse controls, lists; the preview toggle 105018 is shown
# by the class in 合成 only
@105 0 0 320 480 v
105001 slot 10 30 100 100 v
105003 slot 120 30 40 40 vi
105002 slot 165 30 145 20 v
105004 slot 120 80 40 40 vi
105017 slot 165 80 145 20 v
105016 slot 120 130 40 40 vi
105008 slot 170 130 140 26 vi
105012 slot 170 160 140 20 v
105013 text 10 180 300 60 v
105014 text 10 244 300 150 v
105015 text 10 244 300 150 v
105018 slot 10 412 300 24 i 预览

# 107 ActionSettingPanel: two selectable rows
@107 0 0 320 480 v
107002 slot 10 40 300 20 v 人物
107005 slot 10 228 300 20 v 宠物
107011 text 10 64 300 160 vi
107012 text 10 252 300 180 vi

# 108 TurnCounterPanel: counter and four buttons
@108 20 150 280 180 v
108002 slot 30 155 260 20 v
108006 text 30 178 260 60 v
108009 slot 30 240 260 20 v
108003 slot 30 264 125 26 vi 设置
108004 slot 165 264 125 26 vi 取消
108005 slot 30 294 125 26 vi 刷新
108007 slot 165 294 125 26 vi 聊天

# 128 TeamInfoPage: title list, 3-column grid, info, ok/cancel
@128 0 0 320 480 v
128001 list 10 60 300 26 vi 100 26
128002 grid 10 60 0 0 vi 100,100,100 30
128003 text 10 100 300 60 v 邀请你切磋，是否接受？
128004 slot 30 210 120 26 vi 接受
128005 slot 170 210 120 26 vi 拒绝

# 133 AttributePanel (page of tab window 31): summary, +/- grid (2 columns x 5 stats), bonus, info, buttons
@133 0 56 320 386 vi
133005 text 10 60 200 146 v
133019 grid 220 60 0 0 vi 40,40 28,28,28,28,28
133015 text 10 208 200 24 v 剩余点数：
133008 text 10 234 300 116 v
133009 slot 10 354 70 26 vi 确定
133020 slot 86 354 70 26 vi 重置
133021 slot 162 354 70 26 vi 清除
133022 slot 238 354 72 26 vi 加点预览

# 134 PillUpgradeScreen (page of tab window 32): level icon, detail, effect, two buttons
@134 0 56 320 386 vi
134001 slot 10 60 40 40 v
134004 text 55 60 255 140 v
134005 slot 10 204 300 20 v
134002 slot 30 230 120 26 vi 升级
134003 slot 170 230 120 26 vi 炼化

# 137 PetAttributePanel (page of tab window 32): stats, attribute list, +/- grid (2 columns), points
@137 0 56 320 386 vi
137005 text 10 60 300 110 v
137008 text 10 174 200 140 v
137018 grid 220 174 0 0 vi 40,40 28,28,28,28,28
137015 text 10 318 300 40 v
137009 slot 110 362 100 26 vi

# 138 PetAptitudePanel (page of tab window 32): pet icon, selector grid, stats, action
@138 0 56 320 386 vi
138001 slot 10 60 50 50 v
138003 grid 70 60 0 0 vi 40,40,40,40,40 40
138007 text 10 120 300 220 v
138005 slot 110 346 100 26 vi 学习技能

# 139 PetCompareScreen: portrait, two texts
@139 0 0 320 480 v
139001 slot 10 30 80 80 v
139002 text 95 30 215 200 v
139004 text 10 234 300 200 vi

# 140 InnerUpgradePage: slot / text rows
@140 0 0 320 480 v
140001 grid 10 30 0 0 vi 50,250 130,130,130

# 141 PetInfoPanel (page of tab window 32): name, kind, info, detail button
@141 0 56 320 386 vi
141001 slot 10 60 300 22 v
141002 text 10 86 300 100 v
141003 text 10 190 300 150 v
141004 slot 110 346 100 26 vi 顿悟

# 301 FriendListScreen: header (clear of the list's row counter at its top right) and selectable list; also used by 12 48 73 81 302 303 305 306 315 316 319 326 327 329 332 368 388 396 403 404 406 408 501-503
@301 0 0 320 480 v
301003 text 10 30 265 26 v
301002 text 10 60 300 374 vi

# 307 ChannelMenu: channel list
@307 60 120 200 240 v
307001 text 65 125 190 230 vi

# 308 EmojiPanel: 7 x 6 emoji cells over the map
@308 20 110 280 236 v
308001 grid 34 120 0 0 vi 36,36,36,36,36,36,36 36,36,36,36,36,36

# 313 RankPanel (also 300 NoticePanel, 399 TaskScreen): category tabs and task list
@313 0 0 320 480 v
313001 list 5 30 310 26 vi 62 26
313002 text 10 60 300 374 vi

# 314 ContactPanel (系统快捷键设置): the tab (地图 0, 战斗 1), its twelve quick-bar entries, the role's skills, 设定
@314 0 0 320 480 v
314001 list 10 30 300 26 vi 150 26 地图_战斗
314002 grid 40 62 0 0 vi 40,40,40,40,40,40 40,40
314003 text 10 150 300 240 vi
314004 slot 85 400 150 26 vi 设定

# 318 GuildInfoScreen: menu and text
@318 0 0 320 480 v
318001 list 10 30 300 26 vi 100 26
318002 text 10 60 300 374 v

# 321 StatusEffectPanel (page of tab window 31): header, list, detail
@321 0 56 320 386 vi
321003 text 10 60 300 26 v
321001 text 10 90 300 200 vi
321002 text 10 294 300 140 v

# 322 PagedListScreen (also 334 350 356 375 386 387): tabs, title, list, detail
@322 0 0 320 480 v
322001 list 5 30 310 26 vi 62 26
322002 text 10 62 265 30 v
322003 text 10 94 300 240 vi
322004 text 10 338 300 96 v

# 324 ExchangePanel (also 330, 389), 328 SkillTargetPanel (also 355): look up nothing
@324 0 0 320 480 v
@328 0 0 320 480 v
328001 text 10 30 300 300 v
328002 slot 110 340 100 26 vi 打造

# 331 SpiritSkillScreen: skill grid, five slots around the centre, info
@331 0 0 320 480 v
331001 grid 52 30 0 0 vi 36,36,36,36,36,36 36,36
331003 slot 140 110 40 40 vi
331004 slot 60 150 40 40 vi
331005 slot 220 150 40 40 vi
331006 slot 90 220 40 40 vi
331007 slot 190 220 40 40 vi
331008 slot 140 170 40 40 vi
331009 text 10 270 300 164 v

# 333 PreviewPanel (also 336 MentorScreen, 338 BlessingPanel, 397 FriendList, 421 TitlePanel);
# 333006 starts hidden: only MentorScreen and BlessingPanel show it, with their words
@333 0 0 320 480 v
333002 text 10 30 300 60 vi
333005 text 10 94 300 60 v
333003 text 10 158 265 26 v
333004 text 10 188 300 210 vi
333001 slot 20 404 130 26 vi
333006 slot 170 404 130 26 i

# 335 TowerPanel (also 362-365 ChallengeListScreen)
@335 0 0 320 480 v
335001 text 10 30 300 26 v
335009 slot 10 58 300 22 vi 放弃闯关
335002 text 10 82 300 200 vi
335003 text 10 286 300 80 v
335004 slot 10 370 300 22 vi 闯关次数
335005 slot 10 404 70 26 vi 状态
335006 slot 86 404 70 26 vi 开始闯关
335007 slot 162 404 70 26 vi 背包
335008 slot 238 404 72 26 vi 宠物

# 340 RecipeMenuScreen (also 341-343): one recipe per row, five rows shown
@340 0 0 320 480 v
340001 grid 35 30 0 0 vi 250 30,30,30,30,30

# 351: plain window
@351 0 0 320 480 v

# 356: ForgeScreen (window 179), PartyPanel (374), ShopPanel (402)
@356 0 0 320 480 v
356001 text 10 30 145 44 v
356002 text 165 30 145 44 v
356003 text 10 78 300 240 vi
356004 text 10 322 300 112 v

# 357 ItemCraftScreen: two input slots, count/rate rows with -/+ and min/max, count field, craft
@357 0 0 320 480 v
357006 slot 10 30 300 20 v
357001 slot 60 56 40 40 vi
357002 slot 220 56 40 40 vi
357003 text 10 100 150 40 v
357004 slot 160 100 150 20 v
357005 slot 10 146 300 2 v
357007 text 10 154 100 24 v
357010 text 110 154 200 24 v
357008 text 10 190 100 24 v
357011 slot 142 188 28 28 vi
357015 slot 174 188 60 28 vi
357012 slot 238 188 28 28 vi
357009 text 10 230 100 24 v
357013 slot 110 228 28 28 vi
357016 edit 142 228 92 26 vi 3 "" number
357014 slot 238 228 28 28 vi
357020 slot 110 268 100 26 vi
357021 text 10 304 300 120 v

# 358 DivinePowerPanel (page of tab window 31)
@358 0 56 320 386 vi
358001 text 10 60 145 44 v
358003 text 160 60 150 44 v
358002 text 10 108 300 330 v

# 359 EventPanel, 361 QuestPanel: look up nothing
@359 0 0 320 480 v
@361 0 0 320 480 v

# 380 ItemPickerScreen (also 381, 382): material slot, icon grid, button
@380 20 120 280 240 v
380003 slot 32 130 40 40 v
380001 grid 32 180 0 0 vi 64,64,64,64 48,48,48
380002 slot 110 320 100 26 vi

# 385 CraftResultScreen: template row (the class copies it), origin and back buttons
@385 0 0 320 480 v
385010 slot 30 30 40 40 vi
385011 slot 254 30 36 36 vi
385002 slot 40 80 240 30 vi

# 390 AnnouncePanel: looks up nothing
@390 0 0 320 480 v

# 395 TeamSwapPage: text, then two rows of two buttons (placed by the class)
@395 20 140 280 200 v
395001 text 30 146 260 100 v
395002 slot 30 252 125 26 vi 补充福缘
395003 slot 165 252 125 26 vi 离线挂机
395004 slot 30 284 125 26 vi 退出游戏
395005 slot 165 284 125 26 vi 返回

# 400 RechargePanel: account/password fields, amount, submit, result and card texts
@400 0 0 320 480 v
400011 text 10 30 300 24 v
400012 text 10 56 300 24 v
400004 edit 20 82 280 26 vi 20 账号 text
400013 text 10 112 300 24 v
400006 edit 20 138 280 26 vi 20 密码 password
400007 slot 20 170 135 26 vi 选择面额
400008 slot 165 170 135 26 v
400009 slot 110 204 100 26 vi 确定
400010 slot 10 236 300 20 v
400014 text 10 260 300 170 v

# 401 BattleFormation: bracket of 15 slots 401001..401015 (8, 4, 2, 1)
@401 0 0 320 480 v
401001 slot 10 360 34 34 vi
401002 slot 48 360 34 34 vi
401003 slot 86 360 34 34 vi
401004 slot 124 360 34 34 vi
401005 slot 162 360 34 34 vi
401006 slot 200 360 34 34 vi
401007 slot 238 360 34 34 vi
401008 slot 276 360 34 34 vi
401009 slot 29 280 34 34 vi
401010 slot 105 280 34 34 vi
401011 slot 181 280 34 34 vi
401012 slot 257 280 34 34 vi
401013 slot 67 200 34 34 vi
401014 slot 219 200 34 34 vi
401015 slot 143 120 34 34 vi

# 407 AttachmentPanel: expiry, time, the attachment's slot and name, sender and title, each after its label; its 提取
# is drawn by the class, so slot 407012 stays hidden
@407 0 0 320 480 v
407002 text 10 30 80 24 v 有效期：
407001 text 90 30 220 24 v
407004 text 10 58 80 24 v 时间：
407003 text 90 58 220 24 v
407005 text 10 96 80 24 v 附件：
407006 slot 90 88 40 40 vi
407007 text 140 96 170 24 v
407010 text 10 140 80 48 v 发件人：_标题：
407009 text 90 140 220 260 v
407012 slot 10 404 300 26 -

# 410 ArenaRankPage: counts, rank list, detail, buttons
@410 0 0 320 480 v
410001 text 10 30 300 22 v
410010 text 10 54 145 22 v
410011 text 165 54 145 22 v
410007 text 10 80 265 22 v
410002 text 10 104 300 180 vi
410003 text 10 288 300 80 v
410005 slot 10 374 70 26 vi 刷新
410006 slot 86 374 70 26 vi 技能
410008 slot 162 374 70 26 vi 奖励
410009 slot 238 374 72 26 vi 战况

# 411 ArenaRankScene: rank and 斗胜 (one row), the list's header, list, detail, three buttons
@411 0 0 320 480 v
411001 text 10 30 300 24 v
411002 text 10 56 265 24 v
411003 text 10 84 300 204 vi
411004 text 10 292 300 100 v
411005 slot 10 400 95 26 vi 刷新
411006 slot 112 400 95 26 vi 战况
411007 slot 215 400 95 26 vi 传送

# 412 OfferingPanel: title, rewards, labels, two send buttons
@412 0 0 320 480 v
412001 text 10 30 300 24 v
412002 text 10 58 300 120 vi
412007 text 10 182 300 24 v
412008 text 10 210 300 100 v
412005 text 10 314 300 24 v
412006 text 10 342 300 24 v
412003 slot 30 400 120 26 vi 银两拜祭
412004 slot 170 400 120 26 vi 仙晶拜祭

# 413 PersonalRecordScene: summary and detail
@413 0 0 320 480 v
413002 text 10 30 300 100 v
413003 text 10 134 300 300 vi

# 420 RechargePage: payment list, card list, buttons 420007..420018 (three get captions from the class)
@420 0 0 320 480 v
420015 text 10 30 300 120 vi
420019 text 10 154 300 120 v
420007 slot 10 280 95 26 vi
420017 slot 112 280 95 26 vi
420018 slot 215 280 95 26 vi
420008 slot 10 312 70 26 -
420009 slot 86 312 70 26 -
420010 slot 162 312 70 26 -
420011 slot 238 312 72 26 -
420012 slot 10 344 70 26 -
420013 slot 86 344 70 26 -
420014 slot 162 344 70 26 -
420016 slot 238 344 72 26 -

# 510 SecretPavilionScreen: title, 3 x 3 slots, trade slot, three buttons, item info
@510 0 0 320 480 v
510001 text 10 30 300 24 v
510002 grid 10 58 0 0 vi 50,50,50 50,50,50
510003 grid 215 70 0 0 vi 50 50
510004 slot 170 130 65 26 vi 出售
510005 slot 245 130 65 26 vi 收取
510006 slot 170 170 140 26 vi 下一层
510007 text 10 214 300 220 v

# 511 EquipSlotPanel: two rows of three slots and two sync buttons
@511 0 0 320 480 v
511020 slot 10 32 300 24 v 人物斗法技能
511001 slot 40 60 44 44 vi
511002 slot 138 60 44 44 vi
511003 slot 236 60 44 44 vi
511015 slot 110 110 100 26 vi 保存
511021 slot 10 152 300 24 v 宠物斗法技能
511004 slot 40 180 44 44 vi
511005 slot 138 180 44 44 vi
511006 slot 236 180 44 44 vi
511016 slot 110 230 100 26 vi 保存

# 205 NotePanel (one's own stall): header, goods, 摆摊; 210 NavPanel (another role's stall): header, goods
@205 0 0 320 480 v
205003 text 10 30 300 26 v
205002 text 10 78 300 318 vi
205001 slot 110 404 100 26 vi 摆摊
@210 0 0 320 480 v
210003 text 10 30 300 26 v
210002 text 10 78 300 356 vi

# plain windows that look up nothing
@112 0 0 320 480 v
# 203 ItemBagPanel (人物技能): the role's skills, the selected one's costs and text, 使用 and 设为快捷
@203 0 0 320 480 v
203001 text 10 30 300 220 vi
203002 text 10 254 300 140 v
203003 slot 10 400 145 26 vi 使用
203004 slot 165 400 145 26 vi 设为快捷
@204 0 0 320 480 v
@405 0 0 320 480 v
"""

TYPES = {"slot": 2, "list": 4, "edit": 7, "text": 11, "grid": 12}


def opts(s):
    v = 0
    if "v" in s:
        v |= 0x08
    if "i" in s:
        v |= 0x04
    return v


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def record(x, y, w, h, o):
    return bytes(4) + struct.pack(">hhhhiB", int(x), int(y), int(w), int(h), 0, opts(o))


def sizes(s):
    out = [int(n) for n in s.split(",")]
    if not out or min(out) < 1 or max(out) > 255:
        raise ValueError("grid sizes are bytes 1..255: " + s)
    return out


def child(f):
    wid, kind = int(f[0]), f[1]
    out = struct.pack(">iB", wid, TYPES[kind]) + record(*f[2:7])
    rest = f[7:]
    if kind == "slot":
        caption = rest[0] if len(rest) > 0 else ""
        icon = int(rest[1]) if len(rest) > 1 else 0
        frame = int(rest[2]) if len(rest) > 2 else 0
        out += utf(caption) + struct.pack(">iBB", icon, frame, 0)
    elif kind == "list":
        items = rest[2] if len(rest) > 2 else ""
        out += b"\0" + utf(items) + struct.pack(">BBBB", 2, int(rest[0]), int(rest[1]), 0)
    elif kind == "edit":
        mode = {"text": 0x10, "number": 0x08, "password": 0x02, "none": 0}[rest[2] if len(rest) > 2 else "none"]
        out += struct.pack(">B", int(rest[0])) + utf(rest[1]) + struct.pack(">B", mode)
    elif kind == "text":
        out += utf(rest[0] if rest else "null")
    elif kind == "grid":
        w, h = sizes(rest[0]), sizes(rest[1])
        out += struct.pack(">B", len(w)) + bytes(w) + struct.pack(">B", len(h)) + bytes(h) + b"\0"
    return out


def build(spec):
    layouts = {}
    cur = None
    for line in spec.splitlines():
        f = shlex.split(line, comments=True)
        if not f:
            continue
        if f[0].startswith("@"):
            layer = int(f[0][1:])
            focus = -1
            for extra in f[6:]:
                if extra.startswith("focus="):
                    focus = int(extra[6:]) - layer
            cur = layouts[layer] = {"root": f[1:6], "focus": focus, "children": []}
        else:
            cur["children"].append(f)
    files = {}
    for layer, lay in layouts.items():
        if len(lay["children"]) > 127:
            raise ValueError("layout %d: too many children" % layer)
        ids = [int(c[0]) for c in lay["children"]]
        if len(set(ids)) != len(ids):
            raise ValueError("layout %d: duplicate id" % layer)
        data = struct.pack(">iB", layer, 1) + record(*lay["root"])
        data += struct.pack(">bBBb", lay["focus"], 0, 0, len(lay["children"]))
        for c in lay["children"]:
            data += child(c)
        files[layer] = data
    return files


def main():
    base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "ui")
    os.makedirs(base, exist_ok=True)
    files = build(SPEC)
    for layer, data in sorted(files.items()):
        with open(os.path.join(base, "%d.ui" % layer), "wb") as out:
            out.write(data)
    sys.stdout.write("wrote %d layouts to %s\n" % (len(files), os.path.normpath(base)))


if __name__ == "__main__":
    main()
