package game.work.main;

// Helper request senders and the router that decodes each received frame and hands it to its receivers.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import core.util.ByteValue;
import engine.geom.Bounds;
import core.util.IntValue;
import core.util.OutPacket;
import core.util.ShortValue;
import core.util.Storage;
import core.util.StringValue;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Enemy;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.MapUtil;
import pmsj.work.items.Monster;
import pmsj.work.items.Npc;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.PlayerStats;
import pmsj.work.panel.DivinePowerPanel;
import pmsj.work.panel.EquipPanel;
import pmsj.work.panel.FriendListScreen;
import pmsj.work.panel.MainMenuPage;
import pmsj.work.panel.ItemListScreen;
import pmsj.work.panel.SpiritTaskWindow;
import pmsj.work.items.Skill;
import pmsj.work.items.SkillList;
import pmsj.work.panel.InnerUpgradePage;
import pmsj.work.panel.PetCompareScreen;
import pmsj.work.panel.PetFusionScreen;
import pmsj.work.panel.PetListScreen;
import pmsj.work.panel.RoleSelectPage;
import pmsj.work.panel.ServerPicker;
import pmsj.work.panel.TabPanel;
import pmsj.work.panel.TaskScreen;
import pmsj.work.game.MapView;
import pmsj.work.widget.Screen;
import pmsj.work.widget.WindowManager;

/**
 * Frames, both ways: int32 length (bytes after it) | u16 opcode | (u8 tag, payload)*, with tag
 * 1 byte, 2 short, 3 int, 4 string (writeUTF), 5 bytes (u16 length + raw). A reply reuses the
 * opcode of its request.
 *
 * Opcodes and layouts the client code does not name, chosen here and shared with the stand-in
 * server:
 *   1100 action request      {Byte action, Int id, Int value, Short extra}
 *   1101 trade request       {Int playerId}
 *   1102 chat link details   {Int linkType, Int linkValue}
 *   1032 sub-op 3            view another player's item {Byte 3, Int itemId, Int playerId}; 1032/6 {Byte 6, Int
 *                            itemId} an expired goods' (104): each answered as 1032/2, with its own sub-op
 *   1032 sub-op 2 reply      an item's details {Byte 2, Int template, Short icon, Str lines joined by "_"}:
 *                            MessagePanel (window 9) shows the name, then lines[0] on its line, then the rest
 *   1009 sub-ops 7, 8, 10,   split, merge, discard, unseal, activate, store (47 one, 29 a stack): answered with
 *   76, 129, 47, 29          the bag push {Byte 0, ..}; storing also with the 1085/2 reply
 *   1009 sub-op 9 reply      合成: the recipe {Short 70, ..} as ItemCraftScreen (357) reads it, which opens 357;
 *                            1009/71 (crafting) is answered with the bag push, then {Short 71, Short held}
 *   1085 sub-op 2 reply      the warehouse {Byte 2, Short free places}: window 11 lists the bag with 存放
 *   1085 sub-op 1 reply      随身修炼 {Byte 1, Str text}, shown as a label
 *   1130 sub-ops 10, 15, 1,  出战/待命, rename, release, 寄存, walk, pill upgrade (11 {Int id, Byte row}), pill
 *   3, 48, 11, 9, 16; 1128   refine, 顿悟, the pet's points (1128): answered with the 1130/0 push
 *   1103 sub-op 10, 11 reply a pet's skills {Byte 10|11, Int pet id, Byte count, (the 12 values of a skill
 *                            of the 1103/0 push, Str text)*}: the Skill slots 0-12, KIND_C its cell on the
 *                            资质 tab (138), KIND_DESCRIPTION its text; 1103/15 (资质's button) {Byte 15,
 *                            Int pet id} only ends the wait
 *   1134 sub-op 1 reply      a pet put in a slot of 105 {Byte 1, Int uid, Byte n, (Byte key, Int value)*}
 *   1506 sub-op 3, 4, 5      essence, refine, fusion result {Byte sub-op, Int main uid, Str text, Byte n, (Byte key,
 *                            Int value)*}: the main pet as it became (139 compares it), then the 1130/0 push
 *   1506 sub-op 6 reply      the fusion preview {Byte 6, Int min, Int max (×6, stats 49, 47, 55, 53, 51, 57)}
 *   1130 sub-op 12 reply     a pill's upgrade choices for 140 {Byte 12, Int pet id, 3 × (Int icon (0 none), Str name,
 *                            Int min, Int max ×6)}
 *   1033 sub-op 8 reply      the honour shop's page (402) {Byte 8, Int npc id, Short total, Short count, rows of 12:
 *                            (Int goods id, Int template, Int price, Str name, Int level, Int flags (64 stacks),
 *                            Int stack size, Int icon, Int gender, Int bound, Str description "", Int 0)}
 *   1033 sub-op 9, 11        an honour goods' description (9, and 11 查看) {Byte 9, Int template, Str text}
 *   1100 action 1 (402),     buying with 斗胜值 (stat 81) / selling for silver (stat 50): the bag push, the 1039/1
 *   action 2                 stats, then 1033 {Byte 10} (402 redraws) / {Byte 2} (7 and the sell list redraw)
 *   1100 action 1 (7)        buying with the shop's currency (stat 50, 52 or 49): the bag push, the 1039/1 stats,
 *                            then 1033 {Byte 1} (7 redraws the balance)
 *   2005 reply               a refusal {Str text, Str "", Str ""}, shown as a label: a merge (1009/8) of two kinds
 *                            of item, 顿悟 (1130/16) without points, buying (1100/1, 1731/3) with too little,
 *                            修真 (1071/2) with too little power, a spirit task taken (1403/8) short of 神炼值
 *   1084 sub-op 0 reply      a page of forge recipes (179) {Byte 0, Int npc, Short total, Byte count, (Int recipe,
 *                            Int template, Int silver, Str "", Str name, Int level, Int 0, Int 0, Int icon,
 *                            Int gender)*}; sub-op 1 {Byte 1, Int recipe, Str text}
 *   1084 sub-op 2 reply      what a recipe takes, for 355 {Byte 2, Int recipe, Int silver, Byte n, (Str material,
 *                            Short needed, Short held)*}; 1084/3 {Byte 3, Int recipe} forges: {Byte 3, Byte result
 *                            0 made, Str text}, the bag push and the stats first when made
 *   1084 sub-op 4 reply      查看 a recipe's item, as the 1032/2 reply: window 9 shows it
 *   1010 command 283, 284    the recharge notes {Short 283 | 284, Str text} (420, 400); 103, 104 {Short, Str text}
 *                            the recharge record and total, shown as a label
 *   1511 reply               a card recharge {Byte result 1 = not paid, Str text}, shown as a label
 *   1534 reply               领奖 / 账号礼包 / 领仙晶 {Byte sub-op, Byte result 1 = nothing, Str text}, shown as a label
 *   1069 replies             the rewards (375) {Byte 0, Str title, Byte total, Byte count, (Int id, Str name, Byte
 *                            state 0 locked | 1 claimable | 2 claimed, Str "")*}; {Byte 2, Int id, Str text};
 *                            领取 {Byte 3, Int id, Byte state}
 *   1009 sub-op 10           discard an item {Short 10, Int itemId}
 *   1019 push                friend list {Byte 0, Byte count, (Int id, Str name, Byte online 1/0,
 *                            Int level)*}
 *   1019 sub-op 10           friend request (Dispatcher.addFriend) {Byte 10, Int id, Str name};
 *                            pushed to the asked player as {Byte 10, Int id, Str name, Str text}
 *   1019 sub-op 10 reply     the asked role's answer is its own request, the push above (dialog 2);
 *                            agreeing (1019/11), declining (/20) and breaking off (/14) are answered
 *                            with the friend list push
 *   1019 sub-op 28 reply     the enemies {Byte 28, Byte count, (Int id, Str name, Int level)*}, listed
 *                            by window 302
 *   1082 sub-op 0, 1, 2      master and apprentices (336): {Byte 0, Byte count, (Int id, Str name, Int level,
 *                            Int online 1/0, Int relation 1 master | 2 apprentice)*}, also the answer to
 *                            拜师/收徒 (1082/4, /3) with the new row; a row changed {Byte 1, Byte 0, row}
 *                            (传功, /8); a relation ended {Byte 2, Int id} (逐徒 /5, 离师 /6, 出师 /7)
 *   1082 sub-op 10, 11       为师 (/10, /12 claims) and 为徒 (/11, /13) texts for 337: {Byte 10|11, Str
 *                            "line_line"}
 *   1136 sub-op 1 reply      the guilds (306) {Byte 1, Int total, Int count, (Int id, Str name, Str leader,
 *                            Str members)*}
 *   1107 sub-op 11 reply     the role's guild (318) {Short 11, Int id, Str name, Str founder, Str leader,
 *                            Str members, Int funds, Int activity}
 *   1137 sub-op 1, 2 replies members (315) {Byte 1, Short total, Byte count, (Int id, Str name, Int rank,
 *                            Str level, Int online 1/0)*}; one member (317) {Byte 2, Str name, Int gender,
 *                            Int level, Int race, Int sect, Int joined yymmdd, Int rank, Int contribution,
 *                            Int online}
 *   1137 sub-op 5            the guild's applicants (316): request {Byte 5}, reply {Byte 5, Byte count,
 *                            (Int id, Str name, Str level)*}; 316 lets one in with 1107 {Short 7, Int id}
 *                            or turns it away with {Short 8, Int id}, both answered with that reply
 *   1107 sub-op 4 reply      a member dismissed {Byte 3, Short total, Int id} (315 drops the row)
 *   1107 sub-op 27 reply     the guild's leader invites the applicant: the prompt push {Short 24, ..}
 *   1107 sub-op 3, 16, 25,   leave, hand the lead over, decline, invite, accept: {Short sub-op, Int id};
 *        29, 30              3, 16 and 30 are followed by the stats push (1039/1, stats 9 and 27)
 *   1009 sub-op 81 reply     a gift (Short 81, Int item, Int role): the bag push {Byte 0, ..} without it; to a
 *                            role the server does not know, the banner {Byte 3, Str text} (1202) instead
 *   1731 sub-op 1            a stall (205 one's own, 210 another role's): request {Byte 1, Int owner},
 *                            reply {Byte 1, Int owner, Str title, Byte free places, Byte count, (Int item,
 *                            Str name, Short count, Int price)*}; also the answer to 摆摊 (1731/5) and to
 *                            buying from 210 {Byte 3, Int owner, Int item}, each with the bag push (buying
 *                            also with the 1039/1 stats: price × count comes off the silver, stat 50)
 *   1731 sub-op 7 reply      the stall closed {Byte 7, Int role flags} (flag 8 off), then the bag push
 *   1010 command 51 reply    a chat channel's row toggled {Short 51, Int channel code, Int value as sent
 *                            (ChatManager.sendToggle: 0 when the row turns [关])}
 *   2001 push                a private line from another role {Str text, Str sender, Str target}: the
 *                            stand-in's answer.NAME role answers a line whispered to it
 *   1089 sub-op 2 reply      {Byte 2, Int playerId}: nothing in the code reads it
 *   1051 reply               role list {Byte 0, Byte count, (Int id, Str name, Int look, Byte level,
 *                            Byte race, Byte sect)*}, or {Byte 1, Str message}
 *   1009 sub-op 1 push       worn gear {Byte 1, Byte count, (Int template, Byte slot, Str maker,
 *                            Byte level, Int id, Short status, Str name, Int flags, Int icon)*}:
 *                            EquipPanel's slot layout (1303/1-3) with the name and flags before the
 *                            picture;
 *                            pushed again with the bag after 1009/5 wear, 6 take off, 76 unseal
 *   1009 sub-op 65           teleport with a worn piece (flag 64): the answer is the map entry 1001
 *   1303 sub-op 1, 2, 3      another role's gear and details, as EquipPanel.onPacket reads them:
 *                            /1 {Byte 1, Int id, Str spouse, Int seal slots, Byte count, slots*,
 *                            Str teacher, Int rank}; /2, /3 {Byte sub-op, Int id, Int level, Int,
 *                            Str name, Int, Str guild, Int level, Int popularity, Int race, Int sect,
 *                            Int team, Int x5, Int look, Str spouse, Int seal slots, Byte count,
 *                            slots*, Str teacher, Int rank}; a slot is (Int template, Byte slot,
 *                            Str maker, Byte level, Int id, Short status, Int icon); the reply opens
 *                            window 18
 *   1087 sub-op 0, 1 reply   title rows {Byte sub-op, Int roleId, Byte count, (Int icon, Int n,
 *                            Str text "_"-separated)*}: /0 the role's own (Blacklist.titleCells, the
 *                            基础 page of window 31), /1 another role's (window 18's history grid)
 *   1067 sub-op 1 reply      a menu entry (windows 340-343) was chosen: {Byte 1, Short window, Int value}; that
 *                            window opens with setValue(value): 7 a shop (the key's thousands digit picks the
 *                            currency), 402 the honour shop, 179 the forge, 341-343 the next menu level, 313 the
 *                            ranking, 47 the pet list with 寄存 (the pet warehouse)
 *   1033 sub-op 7 reply      a shop's goods {Byte 7, Int shop, Int count, Int page, Int total, Byte,
 *                            Byte currency, (Int template, Int price, Str name, Byte kind, Short stack,
 *                            Short level, Int id)*, Str shop name}: the layout ShopScreen reads
 *   1130 sub-op 0 push       the pets {Byte 0, Byte count, (Int id, Int template, Str name, Byte n,
 *                            (Byte key, Int value)*n)*}, keys as the pet windows read them (7 level,
 *                            11 fighting 1/0, 38-41 hp, max hp, mp, max mp)
 *   1009 push                bag {Byte 0, Short capacity, Byte count, (Int id, Int template, Str name,
 *                            Short count, Short stack size, Byte list 0-3, Int flags, Int price a sale
 *                            pays, Int rule bits (Item.attrs))*}
 *   1500 sub-op 14           a mail's contents (reply to 1500/13) open the mail window 407
 *   1001 push                enter map {Byte 0, Int mapId, Str mapName, Int flags, Short width,
 *                            Short height, Bytes cells, Int roleId, Str name, Short x, Short y,
 *                            Byte level, Int hp, Int maxHp, Int mp, Int maxMp, Int role flags (1 GM)}
 *   1001 sub-op 1 push       a unit on the map {Byte 1, Byte kind 0 NPC | 1 player | 2 enemy, Int id,
 *                            Str name, Short x, Short y, Byte level, Str talk label (NPC string 9),
 *                            Int flags (8 = a stall, offered as 摊位 in its target menu), Int sect,
 *                            Int popularity (a player's, shown in its gear window 18)}
 *   1001 sub-op 2 push       a unit leaves the map {Byte 2, Int id}
 *   1001 sub-op 1, kind 3    a monster (attacking it sends 1100 action 0)
 *   1100 action 0, 6 reply   an attack on a monster {Byte action, Int id}: only the wait ends
 *   1157 sub-op 1 push       a sparring invitation (creates window 128) {Byte 1, Int inviter,
 *                            Int invitee, Byte n, (Str name, Short level, Short sect)*} the
 *                            inviter's team; 接受/拒绝 answer 1157/5 and /4 {Int inviter, Int invitee}
 *   1202 push                the banner on the map (LevelUpScene 309): {Byte 1, Int level, Int maxHp,
 *                            Int maxMp, Int hp+, mp+, 物攻+, 物防+, 速度+, 躲避+, 命中+, 法攻+, 法防+}
 *                            a level-up (the role takes the level), {Byte 2, Int exp, Int pet exp,
 *                            Int silver, Int 修为, Str item} rewards, {Byte 3, Str text} a notice
 *   2029 sub-op 1 reply      a fight with an enemy begins {Byte 1, Int enemyId}: only the wait ends
 *                            (the fight itself is not in the code). Chat frames (2000-2029, 2101)
 *                            start with a Str, so a frame starting otherwise is not a chat line
 *   2027 sub-op 1 reply      talking to an NPC opens its talk window 6: {Int npcId, Byte n, n records of
 *                            (Byte 0, Byte 0, Byte 0, Short max input length, Byte option id, Byte type
 *                            1 line | 2 option | 3 input | 100 end, Str text, Int colour)}; the last
 *                            record is the end (type 100). 2032 (an option chosen, {Byte id, Byte 101,
 *                            Str input}) is answered in the same form: the NPC's answer
 *   1403 sub-op 10 push      after the 2027 reply, the tasks the NPC offers or takes back (window 6's
 *                            right list): {Byte 10, Int npcId, Int n, (Int id, Str name, Int colour)*};
 *                            choosing one sends 1403/11 {Int taskId, Int npcId}
 *   1403 task details        replies to 1403/11 (12 offer, 13 under way, 14 submit), /15 (15 view), /22 (22
 *                            given up) and /52 (12, 15 once taken): {Byte mode, Int id, Str title, Str desc, Str target,
 *                            Str completion, Int daily count, Str note, Int pet type, Int countdown s,
 *                            Int nItems, Int nRewards, (Int id, Str name, Int icon)*}; they open 74.
 *                            A route link in the target or completion text is {text,map,x,y,target}
 *                            (PaintUtil.formatText), which 74 offers as 自动寻路/传送卷轴
 *   1403 sub-op 7, 8, 16     give up, accept, submit: the task's state changes and the reply is a page
 *                            of its category (1403/6), or 408's page (1403/50) for a spirit task taken (after
 *                            the stats 1039/1, its 神炼值 spent) or handed in (then the bag push and 1202 获得)
 *   1403 sub-op 23 reply     the scroll (1403/23 {Int id, Int map, Int x, Int y}): {Byte 23} closes the
 *                            task windows, then the 1001 entry of that map at x, y follows
 *   1145 reply               travel to another map {Byte 0, Int map, Byte x, Byte y[, Int target]}: the
 *                            1001 entry of that map at x, y and its units, then the target's talk (the
 *                            2027 reply); {Byte 0} when there is no such map (it only ends the wait)
 *   1153 replies             dungeons (window 396): 1 {Byte 1, Str, Str, Str} the header, 2 {Byte 2, Short
 *                            total, Byte n, (Int id, Int colour, Str name, Str level, Str state)*},
 *                            5 {Byte 5, Str} the dungeon's data (window 9), 6 {Byte 6} then the 1001
 *                            entry at its entrance, 7 {Byte 7} (reset); 进度查询 (3) is answered with
 *                            3 {Byte 3, Str title, Byte n, Str*n} and 4 {Byte 4, Byte n, (Int id, Str
 *                            name, Str level, Int sect)*}, which open 397
 *   1075 replies             the tower (335): 0/20 {Byte, Byte n, (Int id, Str name, Int score, Str
 *                            "")*} (tab 2 without the score), then 5/23 {Byte, Byte max, Byte used};
 *                            1/21 {Byte, Int id, Str desc}; 2, 22 {Byte} close it; 3 is answered by 5;
 *                            4 {Byte 4} clears the scores
 *   1050 replies             challenges: 30 {Byte 30, Int window, Str title, Byte n, (Int id, Str name,
 *                            Int pos, Int kind, Int sub-level, Int window)*} to the window the request
 *                            names; 31 {Byte 31, Int window, Int id, Str}; 33 is answered by 32 {Byte
 *                            32, Int window, Int id, Byte kind}; 34 {Byte 34, Byte n, (Int item, Str
 *                            name, Int pos, Str left)*} goes to 368
 *   1061 replies             activities (356): 0 {Byte 0, Str title, Byte n, Str*n tabs}, 1 {Byte 1, Byte
 *                            tab, Byte total, Byte n, (Int id, Str name, Str time)*}, 2 {Byte 2, Int id,
 *                            Str detail}
 *   1095 replies             the arena (411): 0 {Byte 0, Short rank, Int 斗胜, Short total, Byte n, (Int id,
 *                            Int rank, Str name, Int score, Str detail)*}, 1 {Byte 1, Str} and 2 {Byte 2,
 *                            Byte total, Byte n, Str*n} (战况, window 413), 8 {Byte 8, Str} (传送) shown as
 *                            a label; the offering (412): 5 {Byte 5, Short silver, Short crystal, Str
 *                            title, Str desc, Byte total, Byte n, (Str level, Str effect)*}, and 6
 *                            {Byte 6, Byte 1 silver | 0 crystal, Short cost} is answered by 7 {Byte 7,
 *                            Str title}
 *   1094 replies             斗法道会 (410): 0 {Byte 0, Byte used, Byte limit, Byte n, (Int id, Int rank,
 *                            Str name, Int level, Str "")*, Byte 0, Int 斗胜}, also the answer to a
 *                            challenge (1 {Int id}, one try more); 2 {Byte 2, Int id, Str desc}; 3 {Byte
 *                            3} opens the reward shop 340; 8 {Byte 8, Str} (window 9)
 *   1519 sub-op 2 reply      八强赛 (401): {Byte 2, Byte n, (Int team, Str name, Int side, Int pos 1-15)*}
 *   1403 sub-op 50 reply     a page of spirit tasks (window 408): {Byte 50, Short total, Byte n, (Int id,
 *                            Str name, Byte status 0-4, Int map, Byte x, Byte y, Int npc)*}, kept in
 *                            Blacklist.tasks; /52 {Int id} answers with the details (mode 12 not yet taken, else 15)
 *   1023 sub-op 1, 2, 3      create, invite, leave: the reply is the team {Short sub-op, Byte count,
 *                            (Str name, Int id, Int maxHp, Int hp, Byte sect, Short level, Int mp,
 *                            Int maxMp)*}, the leader first; no rows = no team
 *   1023 sub-op 4, 7, 20     accept an invitation {Short 4, Int leaderId}, let an applicant in {Short 7,
 *                            Int id}, hand the lead over {Short 20, Int id}: the team rows as for 1-3
 *   1023 sub-op 6 push       the applicants to one's team {Short 6, Byte count, (Int id, Str name,
 *                            Str level, Byte sect)*}: after creating a team, and the answer to 7, 8, 9
 *   1023 sub-op 5 push       an invitation {Short 5, Int leaderId}: the answer to auto-join on (15);
 *                            auto-join off (16) is answered {Short 16}
 *   1023 sub-op 17, 18       back to the team / away: {Short 17|18, Byte following 1/0}
 *   1023 sub-op 50           the teams to join {Short 50, Byte count, (Int leaderId, Str leader, Short
 *                            level, Byte members)*}, listed by window 305
 *   1090 sub-op 0, 1         the helper list (501): {Byte 0, Int window, Str title}; a page {Byte 1,
 *                            Int value, Short total, Byte count, (Int id, Str, Str, Str, Str options
 *                            "a_b")*}; an option chosen (1090/2) is answered with the row changed {Byte 3,
 *                            Int key, Int id, Str, Str, Str state, Str options left} or gone {Byte 4,
 *                            Int key, Int id}
 *   1403 sub-op 6 reply      a page of one task category {Byte 6, Byte category 1-5, Short total,
 *                            Byte count, (Int id, Str name, Short level, Byte colour, Byte state
 *                            1-4, Int mapId, Byte x, Byte y, Int target)*}; the task window (399)
 *                            lists them
 *   1201 push                flags {Byte 1 = new mail | 2 = new achievement}
 *   dialog pushes            1056 {Byte 1, Int targetId, Str text}, 1107 {Short 24, Int id, Str text},
 *                            1158 {Byte 5, Int challengerId, Str text}, 1049 {Byte 0, Str text},
 *                            1030 {Byte 2, Str text}, 1509 {Byte type, Byte kind, Int x4, Str text,
 *                            Str ok, Str back}
 *   1039 sub-op 1 reply      the role's stats {Byte 1, Byte count, (Byte key, Int value)*}, stored in
 *                            PlayerData (14 race and 15 sect among them); the open attribute window (31)
 *                            and the forge's header (179) show them
 *   1039 sub-op 1           also the answer to the role's 1128 sub-ops 1 (add points), 3 (reset), 4
 *                            (clear), to 1129 {Short 3} (level up) and to 1010 command 36 (auto /
 *                            manual): the new stats, which end the wait
 *   1039 sub-op 2 reply      神通 {Byte 2, Int roleId, Int x10 (Int x12 for another role)}, the values
 *                            DivinePowerPanel reads after the id; the role's own is also pushed after
 *                            1039/1 when window 31 asks, and fills its tab 神通 (358)
 *   1128 sub-op 5 reply      the role's point preview {Int roleId, Short 5, Int x7}: totals 41, 43-48
 *   1065 sub-op 0 push       status effects {Byte 0, Byte count, (Int id, Str name, Str description,
 *                            Int seconds left)*}, pushed when window 31 asks for the stats; 1065/3
 *                            (cancel one) is answered {Byte 3, Int id}
 *   1103 sub-op 0 push       the role's skills, on entering the map {Byte 0, Byte count, (Str name,
 *                            Int id, Byte kind, Byte level, Int icon, Short mp cost, Short hp cost,
 *                            Int flags, Byte slot, Byte cost digits, Byte rank, Byte max level)*}: the
 *                            Skill slots 0-11, into Blacklist.playerSkills
 *   1103 sub-op 1 reply      a skill's text {Byte 1, Int skillId, Str text}: Skill.extraText, shown by
 *                            windows 26 and 203 while it is selected
 *   1031 reply               a skill used on the map {Short 2, Int skillId, Int hp, Int maxHp, Int mp,
 *                            Int maxMp}: the role's new hp and mp
 *   1094 sub-op 4, 5 reply   the arena skill slots of the role (4) or its pet (5), asked for by window
 *                            511 ({Byte 4|5}) or sent back by it ({Byte 4|5, Byte count, Int x count}):
 *                            {Byte 4|5, Byte count, (Int skillId)*}; window 511 is built again from them
 *   1071 sub-op 1 push       修真, on entering the map {Byte 1, Str realm (string 53), Byte count, (Byte
 *                            learned, Int id, Byte element, Str name, Int icon, Int cost, Byte level,
 *                            Byte requirement flag, Str requirement)*}: TargetSkill slots 0-8 into
 *                            Blacklist.entries; 1071/2 (使用) is answered {Byte 4} after the stats
 *                            1039/1, or the 2005 refusal when the power is short; 1071/3 (查看) {Byte 3,
 *                            Int id, Str effect text}: TargetSkill.extraName, shown in window 9
 *   1081 replies             声望 (322): {Byte 0, Byte count, Str tab*, Byte 1, Str title}; {Byte 1, Int tab,
 *                            Int 0, Str label, Str "", Str total}; {Byte 2, Short total, Byte count, Byte
 *                            tab, rows}; 1081/4 is answered {Byte 7, Byte tab, row}, then the tab's line
 *                            {Byte 1, ..} again (its new total); a row is (Int id, Int number, Str name,
 *                            Str value, Str detail, Str actions "_", Str "", Int 0, Str "", Str "")
 *   1073 replies             成就 (334): {Byte 1, Short score} before {Byte 0|3, Byte tab, Byte total, Byte
 *                            count, rows}, tab-0 rows (Int id, Int kind, Str name, Int current, Int max,
 *                            Int single, Str text), tab-1 rows (Int id, Int n, Str name, Int need, Int
 *                            claimed, Str text); {Byte 2|5, Byte tab, Int id, Str text}; {Byte 4, Byte tab,
 *                            Int id, Byte claimed}. 1201 {Byte 2} is pushed after a level up (1129) that
 *                            makes a reward claimable
 *   1054 replies             福缘 (338): {Byte 1, Str value line} before {Byte 0, Str title, Byte total,
 *                            Byte count, (Int id, Str name, Int tier, Str options "_", Str text)*};
 *                            {Byte 3, Int id, Str text}; a change (1054/2, 4, 5) brings the stats 1039/1,
 *                            {Byte 6} (list dropped) and the value line and list again
 *   1093 reply               秘石阁: {Byte 0, Int level, Int free, Int found item id, Int icon, Str name,
 *                            Int price, Short mask of the cut stones, Int 1 when all are cut, Int cost};
 *                            it creates window 510
 *   1010 command 11 reply     world map {Short 11[, Bytes mapworld data when the client's copy is out of date]}
 *   1167 sub-op 0 reply      a page of the help titles {Byte 0, Short total, Byte page, Byte count, Str title*count};
 *        sub-op 1 reply      one entry's text {Byte 1, Short index, Str text}, kept in Blacklist.helpEntries
 *   1059 sub-op 0 reply      the notices {Byte 0, Byte count, (Int id, Str title)*}; sub-op 1 one notice's
 *                            text {Byte 1, Int id, Str text}
 *   1010 command 97 reply    a world map region tapped {Short 97, Int mapId, Str text}, the text shown
 *   1010 command 62, 280     自动补药, 自动挂机 toggled {Short 62|280, Byte on 1/0, Str text}, the text shown
 *   1054 sub-op 8 reply      the exit page (395) {Byte 8, Byte 1 = 离线挂机 offered, Str text}
 *   1010 command 26 reply    the role deleted {Short 26, Byte result 0 = deleted, Str text}; then back to login
 *   1077, 1504, 5005 replies {.., Str message} where no window takes them; 1077 and 1051 start
 *                            with a result byte, 0 = success
 *   1504 reply               entering as a guest {Byte 0, Str account, Str password, Str text} (or {Byte 1, Str
 *                            text}); 5005 sub-op 2 (quick account) the same after {Byte 2}; other 5005 replies
 *                            {Byte sub-op, Byte result 0 = success, Str text}
 */
public final class PacketHandler {
    /** Player who challenged us (1158 push); dialog 31 answers 1158/6. */
    public static int challengerId;

    /** Opcode, then the windows its replies go to (only open windows receive them). */
    private static final int[][] ROUTES = {
        {1009, 5, 18, 357},
        {1010, 420, 400},
        {1023, 80, 81, 305},
        {1033, 7, 402},
        {1050, 362, 363, 364, 365, 368},
        {1054, 338, 395},
        {1059, 385},
        {1061, 356},
        {1067, 340, 341, 342, 343},
        {1069, 375},
        {1071, 331},
        {1073, 334},
        {1075, 335},
        {1081, 322},
        {1082, 336},
        {1084, 179, 355},
        {1086, 9},
        {1090, 501, 502, 503},
        {1091, 422},
        {1520, 422},
        {1094, 410, 511},
        {1095, 411, 412, 413},
        {1103, 26, 138, 370},
        {1127, 32, 141, 137, 134, 138, 47, 105, 140},
        {1128, 32, 141, 137, 134, 138, 47, 105, 140},
        {1129, 32, 141, 137, 134, 138, 47, 105, 140},
        {1130, 32, 141, 137, 134, 138, 47, 105, 140},
        {1134, 32, 141, 137, 134, 138, 47, 105, 140},
        {1132, 326},
        {1143, 326},
        {1153, 396},
        {1157, 128},
        {1167, 12},
        {1403, 399, 74, 408},
        {1500, 406, 104, 407},
        {1731, 205, 210},
        {1506, 105},
        {1511, 400},
        {1519, 401},
        {1080, 354},
    };


    /** Chat line or GM feedback (code 2011): opcode code {Str text, Str target, Str sender}. */
    public static void sendChat(short code, StringBuffer text, String target, String sender) {
        OutPacket packet = new OutPacket(code);
        packet.writeString(text.toString());
        packet.writeString(target);
        packet.writeString(sender);
        Connection.send(packet.toBytes());
    }

    /** Short sub-command of opcode 1010 with one int. */
    public static void sendCommand(short sub, int value) {
        PacketBuilder.sendShortAndInt(1010, sub, value);
    }

    /** Action on a unit or shop item (0 attack, 1 buy, 2 sell, 6 enter battle): 1100. */
    public static void sendActionRequest(int action, int id, int value, short extra) {
        OutPacket packet = new OutPacket(1100);
        packet.writeByte(action);
        packet.writeInt(id);
        packet.writeInt(value);
        packet.writeShort(extra);
        Connection.send(packet.toBytes());
    }

    /** Another player's details: 1303/2. */
    public static void sendCheckRequest(int playerId) {
        PacketBuilder.sendByteAndInt(1303, (byte) 2, playerId);
    }

    /** Asks a player to trade: 1101. */
    public static void requestTrade(int playerId) {
        PacketBuilder.sendInt(1101, playerId);
    }

    /** Details of one of our items: 1032/2. */
    public static void viewOwnItem(int itemId) {
        PacketBuilder.sendByteAndInt(1032, (byte) 2, itemId);
    }

    /** Details of another player's item: 1032/3. */
    public static void viewPlayerItem(int itemId, int playerId) {
        PacketBuilder.sendByteTwoInts(1032, (byte) 3, itemId, playerId);
    }

    /** Discards an item: 1009, short sub-op 10. */
    public static void sendQueryRequest(int itemId) {
        PacketBuilder.sendShortAndInt(1009, (short) 10, itemId);
    }

    /** Details behind a chat link: 1102. */
    public static void sendRequest(int linkType, int linkValue) {
        OutPacket packet = new OutPacket(1102);
        packet.writeInt(linkType);
        packet.writeInt(linkValue);
        Connection.send(packet.toBytes());
    }

    /**
     * Decodes one whole frame (length field included) into PacketBuilder.getInstance().values and
     * routes it. A malformed frame is dropped.
     */
    public static void handle(byte[] frame) {
        PacketBuilder packet = PacketBuilder.getInstance();
        int opcode;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            int length = in.readInt();
            opcode = in.readUnsignedShort();
            packet.clear();
            int left = length - 2;
            while (left > 0 && in.available() > 0) {
                int tag = in.readUnsignedByte();
                int before = in.available();
                switch (tag) {
                case 1:
                    packet.values.addElement(new ByteValue(in.readByte()));
                    break;
                case 2:
                    packet.values.addElement(new ShortValue(in.readShort()));
                    break;
                case 3:
                    packet.values.addElement(new IntValue(in.readInt()));
                    break;
                case 4:
                    packet.values.addElement(new StringValue(in.readUTF()));
                    break;
                case 5:
                    byte[] bytes = new byte[in.readUnsignedShort()];
                    in.readFully(bytes);
                    packet.values.addElement(bytes);
                    break;
                default:
                    return;
                }
                left -= 1 + before - in.available();
            }
        } catch (IOException e) {
            return;
        }
        route(opcode, packet);
    }

    private static void route(int opcode, PacketBuilder packet) {
        WindowManager windows = WindowManager.getInstance();
        if ((opcode == 2027 || opcode == 2032) && packet.values.size() > 0 && packet.values.elementAt(0) instanceof IntValue) {
            GameCanvas.setWaiting(false, false);
            windows.applyTarget(6, packet, true);
            return;
        }
        if (opcode == 2029 && isPush(packet, 1)) {
            GameCanvas.setWaiting(false, false);
            return;
        }
        if (opcode == 1100 && (isPush(packet, 0) || isPush(packet, 6))) {
            GameCanvas.setWaiting(false, false);
            return;
        }
        if ((opcode >= 2000 && opcode <= 2029 || opcode == 2101) && packet.values.size() > 0
                && packet.values.elementAt(0) instanceof StringValue) {
            ChatManager.handlePacket((short) opcode, packet.getString(0), packet.getString(1), packet.getString(2));
            return;
        }
        if ((opcode == 1103 || opcode == 1134 || opcode == 1506 || opcode == 1130) && petReply(opcode, packet)) {
            return;
        }
        if ((opcode == 1010 || opcode == 1511 || opcode == 1534) && rechargeReply(opcode, packet)) {
            return;
        }
        switch (opcode) {
        case 1077:
            GameCanvas.setWaiting(false, false);
            if (packet.getByte(0) != 0) {
                showResult(packet);
            } else if (Dispatcher.isPending(Dispatcher.screenLogin)) {
                Dispatcher.clearPending(Dispatcher.screenLogin);
                GameController.autoLogin();
            } else if (windows.findById(10) != null) {
                windows.applyTarget(10, packet, false);
            } else {
                showResult(packet);
            }
            return;
        case 1051:
            receiveRoles(packet);
            return;
        case 1001:
            if (isPush(packet, 1) || isPush(packet, 2)) {
                receiveUnit(packet);
                return;
            }
            enterMap(packet);
            windows.removeById(14);
            windows.removeById(354);
            windows.applyTarget(61, packet, true);
            return;
        case 1157:
            if (isPush(packet, 1)) {
                windows.applyTarget(128, packet, true);
                return;
            }
            break;
        case 1202:
            showBanner(packet);
            return;
        case 1201:
            if (packet.getByte(0) == 1) {
                GameCanvas.hasMail = true;
            } else {
                GameCanvas.hasAchievement = true;
            }
            return;
        case 1504:
        case 5005:
            GameCanvas.setWaiting(false, false);
            showResult(packet);
            accountReply(opcode, packet);
            return;
        case 1010:
            if (packet.values.size() > 0 && packet.values.elementAt(0) instanceof ShortValue && packet.getShort(0) == 11) {
                worldMap(packet);
                return;
            }
            if (packet.values.elementAt(0) instanceof ShortValue && packet.getShort(0) == 51) {
                return; // a chat channel's state, already kept in stat 76 by the channel menu (307)
            }
            if (systemCommand(packet)) {
                return;
            }
            break;
        case 1009:
            if (isPush(packet, 0)) {
                receiveBag(packet);
                return;
            }
            if (isPush(packet, 1)) {
                receiveEquipment(packet);
                return;
            }
            if (packet.values.elementAt(0) instanceof ShortValue && (packet.getShort(0) == 70 || packet.getShort(0) == 71)) {
                windows.applyTarget(357, packet, packet.getShort(0) == 70);
                GameCanvas.setWaiting(false, false);
                return;
            }
            break;
        case 1085:
            warehouse(packet);
            return;
        case 1084:
            if (isPush(packet, 4)) {
                windows.applyTarget(9, packet, true);
                GameCanvas.setWaiting(false, false);
                return;
            }
            break;
        case 1500:
            if (isPush(packet, 14)) {
                windows.getOrCreateWindow(407);
            }
            break;
        case 1067:
            if (isPush(packet, 1)) {
                GameCanvas.setWaiting(false, false);
                Screen chosen = windows.getOrCreateWindow(packet.getShort(1));
                if (chosen instanceof PetListScreen) {
                    ((PetListScreen) chosen).setData(Blacklist.pets, new String[] {"\u5bc4\u5b58"}, 0, false, false);
                }
                chosen.setValue(packet.getIntField(2));
                return;
            }
            break;
        case 1130:
            if (isPush(packet, 0)) {
                receivePets(packet);
                return;
            }
            break;
        case 1039:
            if (isPush(packet, 1)) {
                receiveStats(packet);
                return;
            }
            if (isPush(packet, 2)) {
                receiveDivinePower(packet);
                return;
            }
            break;
        case 1128:
            if (rolePreview(packet)) {
                return;
            }
            break;
        case 1065:
            receiveStatus(packet);
            return;
        case 1103:
            if (receiveSkills(packet)) {
                return;
            }
            break;
        case 1094:
            if (arenaSlots(packet)) {
                return;
            }
            break;
        case 1071:
            if (receiveSpiritSkills(packet)) {
                return;
            }
            break;
        case 1093:
            windows.applyTarget(510, packet, true);
            GameCanvas.setWaiting(false, false);
            return;
        case 1031:
            GameCanvas.setWaiting(false, false);
            PlayerData.getInstance().setHp(packet.getIntField(2), packet.getIntField(3));
            PlayerData.getInstance().setMp(packet.getIntField(4), packet.getIntField(5));
            return;
        case 1023:
            team(packet);
            break;
        case 1731:
            if (isPush(packet, 7)) {
                PlayerData.getInstance().flags = packet.getIntField(1);
            }
            break;
        case 1082:
            if (packet.getByte(0) >= 10) {
                windows.applyTarget(337, packet, false);
                GameCanvas.setWaiting(false, false);
                return;
            }
            break;
        case 1403:
            if (isPush(packet, 6)) {
                receiveTasks(packet);
                return;
            }
            if (taskReply(packet)) {
                return;
            }
            break;
        case 1145:
            GameCanvas.setWaiting(false, false);
            return;
        case 1153:
            if (isPush(packet, 3) || isPush(packet, 4)) {
                windows.applyTarget(397, packet, true);
                GameCanvas.setWaiting(false, false);
                return;
            }
            break;
        case 1050:
            windows.applyTarget(isPush(packet, 34) ? 368 : packet.getIntField(1), packet, false);
            GameCanvas.setWaiting(false, false);
            return;
        case 1095:
            if (isPush(packet, 8)) {
                windows.createLabel(packet.getString(1));
                return;
            }
            break;
        case 1303:
            windows.applyTarget(18, packet, true);
            GameCanvas.setWaiting(false, false);
            return;
        case 1087:
            receiveTitles(packet);
            return;
        case 1032:
            windows.applyTarget(9, packet, true);
            GameCanvas.setWaiting(false, false);
            return;
        case 1019:
            if (isPush(packet, 0)) {
                receiveFriends(packet);
                return;
            }
            if (isPush(packet, 10)) {
                MainGameScreen.requestArgs = new String[] {String.valueOf(packet.getIntField(1)), packet.getString(2)};
                windows.createDialog(packet.getString(3), 2, MainGameScreen.getInstance());
                return;
            }
            if (isPush(packet, 28)) {
                windows.applyTarget(302, packet, true);
                return;
            }
            break;
        case 1056:
            if (isPush(packet, 1)) {
                Blacklist.targetId = packet.getIntField(1);
                windows.createDialog(packet.getString(2), 3, MainGameScreen.getInstance());
                return;
            }
            break;
        case 1107:
            if (packet.values.elementAt(0) instanceof ShortValue && packet.getShort(0) == 24) {
                Blacklist.pendingId = packet.getIntField(1);
                windows.createDialog(packet.getString(2), 25, MainGameScreen.getInstance());
                return;
            }
            guild(opcode, packet);
            return;
        case 1136:
        case 1137:
            guild(opcode, packet);
            return;
        case 1158:
            if (isPush(packet, 5)) {
                challengerId = packet.getIntField(1);
                windows.createDialog(packet.getString(2), 31, MainGameScreen.getInstance());
                return;
            }
            break;
        case 1049:
            if (isPush(packet, 0)) {
                windows.createDialog(packet.getString(1), 35, MainGameScreen.getInstance());
                return;
            }
            break;
        case 1030:
            if (isPush(packet, 2)) {
                windows.createDialog(packet.getString(1), 43, MainGameScreen.getInstance());
                return;
            }
            break;
        case 1509:
            if (packet.values.size() < 9) {
                break;
            }
            MainGameScreen.getInstance().showRequestDialog(packet.getByte(0), packet.getByte(1), packet.getIntField(2), packet.getIntField(3),
                    packet.getIntField(4), packet.getIntField(5), packet.getString(6), packet.getString(7), packet.getString(8));
            return;
        default:
            break;
        }
        for (int i = 0; i < ROUTES.length; i++) {
            if (ROUTES[i][0] == opcode) {
                for (int j = 1; j < ROUTES[i].length; j++) {
                    windows.applyTarget(ROUTES[i][j], packet, false);
                }
                GameCanvas.setWaiting(false, false);
                return;
            }
        }
    }

    /** 1051 reply: fills the role list (window 14) and keeps the chosen server for the next login. */
    private static void receiveRoles(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        if (packet.getByte(0) != 0) {
            showResult(packet);
            return;
        }
        if (LoginInfo.serverAddress != null) {
            Storage.save("KEY_LOGIN_SERVER", LoginInfo.serverAddress);
        }
        WindowManager.getInstance().removeById(354);
        RoleSelectPage page = (RoleSelectPage) WindowManager.getInstance().getOrCreateWindow(14);
        int count = packet.getByte(1);
        for (int i = 0; i < count; i++) {
            int base = 2 + i * 6;
            MapUtil role = new MapUtil(packet.getIntField(base), (byte) 0, 0, packet.getIntField(base + 3), false);
            role.setName(packet.getString(base + 1));
            role.setStat(LevelInfo.KEY_LOOK, packet.getIntField(base + 2));
            role.setStat(MapUtil.KEY_RACE, packet.getIntField(base + 4));
            role.setStat(MapUtil.KEY_SECT, packet.getIntField(base + 5));
            page.setRole(i, role);
        }
        page.refresh();
    }

    /** 1001: the new map and the local role's place, level and hp/mp on it; its id becomes RMS_ROLE_ID. */
    private static void enterMap(PacketBuilder packet) {
        Player.getInstance().setMap(packet.getIntField(1), packet.getString(2), packet.getIntField(3), packet.getIntField(4),
                packet.getIntField(5), packet.getBytes(6));
        PlayerData role = PlayerData.getInstance();
        role.setStat(LevelInfo.KEY_ID, packet.getIntField(7));
        role.setName(packet.getString(8));
        role.tileX = (byte) packet.getIntField(9);
        role.tileY = (byte) packet.getIntField(10);
        role.setLevel(packet.getIntField(11));
        Player.getInstance().setCurrentLevel(packet.getIntField(11));
        role.setHp(packet.getIntField(12), packet.getIntField(13));
        role.setMp(packet.getIntField(14), packet.getIntField(15));
        role.flags = packet.getIntField(16);
        Dispatcher.setNickname(role.getName());
        Storage.save("RMS_ROLE_ID", String.valueOf(role.getId()));
        GameCanvas.mapDrawable = new MapView(Player.TILE_WIDTH * Math.max(packet.getIntField(4), packet.getIntField(5)),
                new Bounds(0, 0), GameCanvas.screenWidth, GameCanvas.screenHeight, false);
        GameCanvas.mapDrawable.show();
    }

    /** 1001/1 and 1001/2 pushes: an NPC or another player comes onto the map or leaves it. */
    private static void receiveUnit(PacketBuilder packet) {
        if (packet.getByte(0) == 2) {
            Player.getInstance().removeUnit(packet.getIntField(1));
            return;
        }
        LevelInfo unit;
        if (packet.getByte(1) >= 2) {
            unit = packet.getByte(1) == 2 ? new Enemy() : new Monster();
            unit.setStat(LevelInfo.KEY_ID, packet.getIntField(2));
        } else if (packet.getByte(1) == 0) {
            unit = new Npc();
            unit.setStat(LevelInfo.KEY_ID, packet.getIntField(2));
            unit.setString((byte) 9, packet.getString(7));
        } else {
            unit = new MapUtil(packet.getIntField(2), (byte) 0, 0, packet.getIntField(6), false);
            unit.setStat(MapUtil.KEY_SECT, packet.getIntField(9));
            unit.setStat(MapUtil.KEY_POPULARITY, packet.getIntField(10));
        }
        unit.setName(packet.getString(3));
        unit.flags = packet.getIntField(8);
        unit.tileX = (byte) packet.getIntField(4);
        unit.tileY = (byte) packet.getIntField(5);
        Player.getInstance().addUnit(unit);
    }

    /** 1202 push: the banner of the map shows a level-up, rewards or a notice; a level-up sets the role's level and fills hp and mp. */
    private static void showBanner(PacketBuilder packet) {
        MainGameScreen.getInstance().showLevelUp(packet.copyRange(packet.values.size() - 1, 1).pairs, packet.getByte(0));
        if (isPush(packet, 1)) {
            PlayerData role = PlayerData.getInstance();
            role.setLevel(packet.getIntField(1));
            role.setHp(packet.getIntField(2), packet.getIntField(2));
            role.setMp(packet.getIntField(3), packet.getIntField(3));
        }
    }

    /** 1023/1-4, 7, 20 reply: the team's member rows replace the old (MainGameScreen draws them from two members on). */
    private static void receiveTeam(PacketBuilder packet) {
        ItemPicker.teamMembers.removeAllElements();
        int count = packet.getByte(1);
        for (int i = 0; i < count; i++) {
            ItemPicker.teamMembers.addElement(packet.copyRange(8, 2 + i * 8).pairs);
        }
    }

    /**
     * 1023 replies and pushes: team rows (1-4, 7, 20), the applicants (6, into ItemPicker.applicants and an open
     * 81), an invitation (5, into ItemPicker.invitations, which auto-join accepts), the follow state (17, 18);
     * the open team window 80 is redrawn; the teams (50) go on to window 305.
     */
    private static void team(PacketBuilder packet) {
        if (!(packet.values.elementAt(0) instanceof ShortValue)) {
            return;
        }
        int subop = packet.getShort(0);
        if (subop >= 1 && subop <= 4 || subop == 7 || subop == 20) {
            receiveTeam(packet);
        } else if (subop == 6) {
            ItemPicker.applicants.removeAllElements();
            for (int i = 0; i < packet.getByte(1); i++) {
                ItemPicker.applicants.addElement(packet.copyRange(4, 2 + i * 4).pairs);
            }
            WindowManager.resetWindow(81);
        } else if (subop == 5) {
            ItemPicker.invitations.addElement(new Integer(packet.getIntField(1)));
        } else if (subop == 17 || subop == 18) {
            PlayerData.getInstance().followingTeam = packet.getByte(1) == 1;
        }
        WindowManager.resetWindow(80);
    }

    /**
     * Guild replies by sub-op: the guilds (1136/1) to 306, the role's guild (1107 Short 11) to 318, member pages
     * and a kick (1137/1, 1107 Byte 3) to 315, a member (1137/2) to 317, the applicants (1137/5) to 316; leaving
     * (1107 Short 3) closes 318; the other 1107 answers only end the wait.
     */
    private static void guild(int opcode, PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        boolean byteLed = packet.values.elementAt(0) instanceof ByteValue;
        int subop = byteLed ? packet.getByte(0) : packet.getShort(0);
        int window = opcode == 1136 ? 306 : opcode == 1107 ? (byteLed ? 315 : subop == 11 ? 318 : 0)
                : subop == 2 ? 317 : subop == 5 ? 316 : 315;
        if (opcode == 1107 && !byteLed && subop == 3) {
            WindowManager.getInstance().closeWindow(318); // the guild left
        }
        WindowManager.getInstance().applyTarget(window, packet, false);
    }

    /** 1403/6 reply: the tasks of one category replace the cached ones; an open task window (399) lists them. */
    private static void receiveTasks(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        int category = packet.getByte(1) - 1;
        if (Blacklist.taskLists == null) { // 任务 (399) never opened: an NPC's 接受 or 提交 is answered with a page
            Blacklist.taskLists = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
            TaskScreen.taskProgress = new int[Blacklist.taskLists.length];
        }
        Vector tasks = Blacklist.taskLists[category];
        tasks.removeAllElements();
        TaskScreen.taskProgress[category] = packet.getIntField(2);
        int count = packet.getByte(3);
        for (int i = 0; i < count; i++) {
            tasks.addElement(packet.copyRange(9, 4 + i * 9));
        }
        Screen screen = WindowManager.getInstance().findById(399);
        if (screen != null) {
            ((TaskScreen) screen).renderTasks();
        }
    }

    /**
     * 1403 replies beyond the list: 10 (the NPC's offered tasks) goes to the open talk window 6, 50
     * (a page of spirit tasks) fills Blacklist.tasks, and a task's details (modes 12-15, 21, 22)
     * open window 74. False for the others, which the routes deliver.
     */
    private static boolean taskReply(PacketBuilder packet) {
        WindowManager windows = WindowManager.getInstance();
        switch (packet.getByte(0)) {
        case 10:
            GameCanvas.setWaiting(false, false);
            if (windows.findById(6) != null) {
                ((ItemListScreen) windows.findById(6)).updateEntries(packet);
            }
            return true;
        case 50:
            GameCanvas.setWaiting(false, false);
            Blacklist.tasks.removeAllElements();
            SpiritTaskWindow.taskTotal = packet.getShort(1);
            for (int i = 0; i < packet.getByte(2); i++) {
                Blacklist.tasks.addElement(packet.copyRange(7, 3 + i * 7));
            }
            if (windows.findById(408) != null) {
                windows.findById(408).refresh();
            }
            return true;
        case 12:
        case 13:
        case 14:
        case 15:
        case 21:
        case 22:
            windows.applyTarget(74, packet, true);
            return true;
        default:
            return false;
        }
    }

    /** 1009 push {Byte 0, ..}: the bag's size and items replace the old (the gift list too); an open bag (window 5) and item list (11) show them. */
    private static void receiveBag(PacketBuilder packet) {
        PlayerData.getInstance().setStat(PlayerData.KEY_BAG_CAPACITY, packet.getIntField(1));
        Vector items = Inventory.getItems();
        items.removeAllElements();
        int count = packet.getByte(2);
        for (int i = 0; i < count; i++) {
            int base = 3 + i * 9;
            Item item = Inventory.create(packet.getIntField(base), packet.getIntField(base + 1));
            item.name = packet.getString(base + 2);
            item.count = (short) packet.getIntField(base + 3);
            item.stackSize = (short) packet.getIntField(base + 4);
            item.category = (byte) packet.getIntField(base + 5);
            item.flags = packet.getIntField(base + 6);
            item.price = packet.getIntField(base + 7);
            item.attrs = packet.getIntField(base + 8);
            items.addElement(item);
        }
        Inventory.getGiftItems();
        WindowManager.resetWindow(5);
        WindowManager.resetWindow(11);
    }

    /** 1009 push {Byte 1, ..}: the worn pieces replace the old ones (Inventory.getEquipment, which window 18 shows). */
    private static void receiveEquipment(PacketBuilder packet) {
        Vector worn = Inventory.getEquipment();
        worn.removeAllElements();
        int count = packet.getByte(1);
        for (int i = 0; i < count; i++) {
            int base = 2 + i * 9;
            Equipment piece = new Equipment(packet.getIntField(base + 4), packet.getIntField(base));
            piece.slot = packet.getByte(base + 1);
            piece.craftedBy = packet.getString(base + 2);
            piece.level = (byte) packet.getIntField(base + 3);
            piece.status = packet.getShort(base + 5);
            piece.name = packet.getString(base + 6);
            piece.flags = packet.getIntField(base + 7);
            piece.iconName = packet.getIntField(base + 8);
            worn.addElement(piece);
        }
        WindowManager.resetWindow(18);
    }

    /** 1087 reply: /0 the role's title rows (Blacklist.titleCells, read by the 基础 page of window 31), /1 another role's (window 18). */
    private static void receiveTitles(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        Screen gear = WindowManager.getInstance().findById(18);
        if (packet.getByte(0) == 1) {
            if (gear != null) {
                ((EquipPanel) gear).onHistoryData(packet);
            }
            return;
        }
        Blacklist.titleCells = new Vector();
        for (int i = 0; i < packet.getByte(2); i++) {
            Blacklist.titleCells.addElement(packet.copyRange(3, 3 + i * 3).pairs);
        }
        WindowManager.resetWindow(31);
    }

    /** 1130 push {Byte 0, ..}: the role's pets replace the old (Blacklist.pets); an open list (47) and pet tabs (32) show them. */
    private static void receivePets(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        Blacklist.pets.removeAllElements();
        int count = packet.getByte(1);
        int at = 2;
        for (int i = 0; i < count; i++) {
            PlayerStats pet = new PlayerStats(packet.getIntField(at));
            pet.setStat(LevelInfo.KEY_ID, packet.getIntField(at));
            pet.templateId = packet.getIntField(at + 1);
            pet.setName(packet.getString(at + 2));
            int stats = packet.getByte(at + 3);
            at += 4;
            for (int j = 0; j < stats; j++, at += 2) {
                pet.setStat(packet.getByte(at), packet.getIntField(at + 1));
            }
            Blacklist.pets.addElement(pet);
        }
        WindowManager.resetWindow(47);
        TabPanel tabs = (TabPanel) WindowManager.getInstance().findById(32);
        if (tabs != null && tabs.findFocusable() != null && Blacklist.findPet(tabs.findFocusable().getId()) != null) {
            tabs.setCharacter(Blacklist.findPet(tabs.findFocusable().getId()));
            tabs.refresh();
        }
    }

    /**
     * The pet windows' replies: 1103/10-11 a pet's skills (into the pet, then the pet tabs of 32 are redrawn), 1134/1
     * a pet's stats into the copy in a slot of 105, 1506/3-5 a fusion or essence result (the refined pet for 139),
     * 1130/12 the pill choices of 140. False for any other reply.
     */
    private static boolean petReply(int opcode, PacketBuilder packet) {
        WindowManager windows = WindowManager.getInstance();
        PetFusionScreen fusion = (PetFusionScreen) windows.findById(105);
        TabPanel tabs = (TabPanel) windows.findById(32);
        if (opcode == 1103 && (isPush(packet, 10) || isPush(packet, 11))) {
            PlayerStats pet = Blacklist.findPet(packet.getIntField(1));
            if (pet == null && tabs != null && tabs.findFocusable() != null && tabs.findFocusable().getId() == packet.getIntField(1)) {
                pet = tabs.findFocusable();
            }
            if (pet != null) {
                pet.skills = new SkillList();
                for (int i = 0; i < packet.getByte(2); i++) {
                    pet.skills.addSkill(new Skill(packet.getIntField(4 + i * 13), packet.copyRange(13, 3 + i * 13).pairs));
                }
            }
            if (tabs != null) {
                tabs.refresh();
            }
        } else if (opcode == 1134 && isPush(packet, 1) && fusion != null) {
            setStats(fusion.handleKeyAction(packet.getIntField(1)), packet, 2);
            fusion.refresh();
        } else if (opcode == 1506 && packet.getByte(0) >= 3 && packet.getByte(0) <= 5) {
            windows.createLabel(packet.getString(2));
            PlayerStats main = fusion == null ? null : fusion.handleKeyAction(packet.getIntField(1));
            PetCompareScreen compare = (PetCompareScreen) windows.findById(139);
            if (main != null && compare != null && packet.getByte(0) != 3) {
                main.refined = main.copy();
                setStats(main.refined, packet, 3);
                compare.setPet(main);
                compare.refresh();
            }
        } else if (opcode == 1130 && isPush(packet, 12) && windows.findById(140) != null) {
            InnerUpgradePage page = (InnerUpgradePage) windows.findById(140);
            for (int i = 0; i < page.getTable().length; i++) {
                page.getTable()[i] = packet.copyRange(14, 2 + i * 14).pairs;
            }
            page.refresh();
        } else {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        return true;
    }

    /**
     * Answers about payments, all shown as a label: 1010 {Short 103 | 104, Str text} (充值查询, 充值总额), 1511 {Byte result,
     * Str text} (the card recharge, whose window 400 has closed by then), 1534 {Byte sub-op, Byte result, Str text}
     * (领奖, 账号礼包, 领仙晶). False for any other reply.
     */
    private static boolean rechargeReply(int opcode, PacketBuilder packet) {
        if (opcode == 1010 && !(packet.values.size() > 0 && packet.values.elementAt(0) instanceof ShortValue && (packet.getShort(0) == 103 || packet.getShort(0) == 104))) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        showResult(packet);
        return true;
    }

    /** Sets the (Byte key, Int value) pairs counted at packet[at] on the pet, if there is one. */
    private static void setStats(PlayerStats pet, PacketBuilder packet, int at) {
        for (int i = 0; pet != null && i < packet.getByte(at); i++) {
            pet.setStat(packet.getByte(at + 1 + i * 2), packet.getIntField(at + 2 + i * 2));
        }
    }

    /** 1039/1 reply: the role's stats by key; an open window 31 (属性, 基础) and an open forge's header (179) are redrawn from them. */
    private static void receiveStats(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        PlayerData role = PlayerData.getInstance();
        int count = packet.getByte(1);
        for (int i = 0; i < count; i++) {
            role.setStat(packet.getByte(2 + i * 2), packet.getIntField(3 + i * 2));
        }
        Screen panel = WindowManager.getInstance().findById(31);
        if (panel != null) {
            ((TabPanel) panel).refreshSecondTab();
            panel.refreshStatus();
        }
        panel = WindowManager.getInstance().findById(179);
        if (panel != null) {
            panel.refresh();
        }
    }

    /** 1039/2 reply: 神通 values; the role's own fill tab 神通 of window 31, another role's the window 358 opened for it. */
    private static void receiveDivinePower(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        core.util.Pair[] values = packet.copyRange(packet.values.size() - 1, 1).pairs;
        Screen window = WindowManager.getInstance().findById(values[0].intValue() == PlayerData.getInstance().getId() ? 31 : 358);
        if (window instanceof TabPanel) {
            ((TabPanel) window).setTabTwoData(values);
        } else if (window != null) {
            ((DivinePowerPanel) window).applyStats(values);
        }
        if (window != null) {
            window.refresh();
        }
    }

    /** 1128 {Int roleId, Short 5, Int x7}: the role's preview totals go to the 属性 tab of window 31. False for a pet's 1128. */
    private static boolean rolePreview(PacketBuilder packet) {
        if (!(packet.values.elementAt(0) instanceof IntValue) || packet.getIntField(0) != PlayerData.getInstance().getId()) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        int[] totals = new int[7];
        for (int i = 0; i < 7; i++) {
            totals[i] = packet.getIntField(2 + i);
        }
        Screen panel = WindowManager.getInstance().findById(31);
        if (panel != null) {
            ((TabPanel) panel).setTabOneData(totals);
        }
        return true;
    }

    /** 1065/0 push: the role's status effects replace the old, each started now; 1065/3 reply: the cancelled one leaves. */
    private static void receiveStatus(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        Vector states = PlayerData.getInstance().statusEffects;
        if (packet.getByte(0) == 3) {
            for (int i = states.size() - 1; i >= 0; i--) {
                if (((core.util.Pair[]) states.elementAt(i))[PlayerData.STATUS_ID].intValue() == packet.getIntField(1)) {
                    states.removeElementAt(i);
                }
            }
        } else {
            states.removeAllElements();
            for (int i = 0; i < packet.getByte(1); i++) {
                core.util.Pair[] row = new core.util.Pair[5];
                System.arraycopy(packet.copyRange(4, 2 + i * 4).pairs, 0, row, 0, 4);
                row[PlayerData.STATUS_START_TIME] = new core.util.TimePair(0, System.currentTimeMillis());
                states.addElement(row);
            }
        }
        WindowManager.resetWindow(31);
    }

    /** 1103/0 push: the role's skills replace the old; 1103/1 reply: a skill's text, shown by window 26 or 203 if it is still selected. False for other sub-ops. */
    private static boolean receiveSkills(PacketBuilder packet) {
        if (isPush(packet, 0)) {
            Blacklist.playerSkills.clear();
            for (int i = 0; i < packet.getByte(1); i++) {
                core.util.Pair[] effects = packet.copyRange(12, 2 + i * 12).pairs;
                Blacklist.playerSkills.addSkill(new pmsj.work.items.Skill(effects[1].intValue(), effects));
            }
            return true;
        }
        if (!isPush(packet, 1)) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        pmsj.work.items.Skill skill = Blacklist.playerSkills.findById(packet.getIntField(1));
        if (skill != null) {
            skill.extraText = packet.getString(2);
            Screen list = WindowManager.getInstance().findById(26);
            if (list != null) {
                ((pmsj.work.panel.ItemListPanel) list).refreshIfSelected(skill);
            }
            list = WindowManager.getInstance().findById(203);
            if (list != null) {
                ((pmsj.work.panel.ItemBagPanel) list).refreshIfSelected(skill);
            }
        }
        return true;
    }

    /** 1094/4, 5 reply: the role's or the pet's arena skill slots (EquipSlotPanel.slotSetA, B); an open window 511 is built again. False for other sub-ops. */
    private static boolean arenaSlots(PacketBuilder packet) {
        if (!isPush(packet, 4) && !isPush(packet, 5)) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        int[] slots = new int[packet.getByte(1)];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = packet.getIntField(2 + i);
        }
        if (isPush(packet, 4)) {
            pmsj.work.panel.EquipSlotPanel.slotSetA = slots;
        } else {
            pmsj.work.panel.EquipSlotPanel.slotSetB = slots;
        }
        WindowManager windows = WindowManager.getInstance();
        if (windows.findById(511) != null) {
            windows.removeById(511);
            windows.getOrCreateWindow(511);
        }
        return true;
    }

    /** 1071/1 push: the realm (string 53) and the 修真 skills (Blacklist.entries); 1071/3 reply: a skill's effect text, then its description in window 9. False for other sub-ops. */
    private static boolean receiveSpiritSkills(PacketBuilder packet) {
        if (isPush(packet, 1)) {
            PlayerData.getInstance().setString((byte) 53, packet.getString(1));
            Blacklist.entries = new Vector();
            for (int i = 0; i < packet.getByte(2); i++) {
                core.util.Pair[] effects = packet.copyRange(9, 3 + i * 9).pairs;
                Blacklist.entries.addElement(new pmsj.work.items.TargetSkill(effects[1].intValue(), effects));
            }
            return true;
        }
        if (!isPush(packet, 3)) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        pmsj.work.items.TargetSkill skill = Blacklist.findSpiritSkill(packet.getIntField(1));
        Screen screen = WindowManager.getInstance().findById(331);
        if (skill != null && screen != null) {
            skill.extraName = packet.getString(2);
            WindowManager.getInstance().setName(((pmsj.work.panel.SpiritSkillScreen) screen).describeSkill());
        }
        return true;
    }

    /** 1019 push {Byte 0, ..}: the friend list replaces the old; an open list (window 301) shows it. */
    private static void receiveFriends(PacketBuilder packet) {
        Blacklist.friends.removeAllElements();
        int count = packet.getByte(1);
        for (int i = 0; i < count; i++) {
            Blacklist.friends.addElement(packet.copyRange(4, 2 + i * 4).pairs);
        }
        Screen list = WindowManager.getInstance().findById(301);
        if (list != null) {
            ((FriendListScreen) list).findFocusable();
        }
    }

    /** 1085 replies: {Byte 2, Short free places} opens the bag's 存放 list (window 11); {Byte 1, Str text} is shown. */
    private static void warehouse(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        if (isPush(packet, 2)) {
            WindowManager.getInstance().createFullMenu(MainGameScreen.getInstance(), Inventory.getItems(), Inventory.bagType,
                    new String[] {"\u5b58\u653e"}, 0, null, packet.getShort(1), "");
        } else {
            showResult(packet);
        }
    }

    /** 1010 command 11 reply: new world map data, if the bundled file is out of date; then the open world map (45) is rebuilt. */
    private static void worldMap(PacketBuilder packet) {
        GameCanvas.setWaiting(false, false);
        if (packet.values.size() > 1) {
            MapView.mapData = packet.getBytes(1);
        }
        MapView.preloaded = true;
        Screen map = WindowManager.getInstance().findById(45);
        if (map != null) {
            map.onShow();
        }
    }

    /**
     * 1010 replies of the system commands {Short sub-op, ..}: 97 (a world map region), 62 (自动补药), 280 (自动挂机)
     * and 26 (deleting the role) end with a text, shown as a label; a role deleted (26, result 0) goes back to login.
     */
    private static boolean systemCommand(PacketBuilder packet) {
        int subOp = packet.values.size() > 1 && packet.values.elementAt(0) instanceof ShortValue ? packet.getShort(0) : -1;
        if (subOp != 97 && subOp != 62 && subOp != 280 && subOp != 26) {
            return false;
        }
        GameCanvas.setWaiting(false, false);
        showResult(packet);
        if (subOp == 26 && packet.getByte(1) == 0) {
            MainGameScreen.returnToLogin();
        }
        return true;
    }

    /**
     * 1504 {Byte 0, ..} and 5005/2 {Byte 2, Byte 0, ..} carry a guest account: the login goes on with it as the
     * login button's does, to the server list. A 5005/0, 1 or 3 success closes window 114; a new account fills the
     * main menu's login panel.
     */
    private static void accountReply(int opcode, PacketBuilder packet) {
        int at = opcode == 1504 ? 0 : 1;
        if (packet.values.size() < at + 2 || packet.getByte(at) != 0) {
            return;
        }
        WindowManager windows = WindowManager.getInstance();
        if (opcode == 5005 && packet.getByte(0) != 2) {
            windows.removeById(114);
            if (packet.getByte(0) == 0 && windows.findById(310) != null) {
                ((MainMenuPage) windows.findById(310)).submitLogin();
            }
            return;
        }
        String account = packet.getString(at + 1), password = packet.getString(at + 2);
        ServerPicker picker = (ServerPicker) windows.getOrCreateWindow(10);
        picker.findFocusable();
        picker.setTarget(account, password, true, true);
        LoginInfo.remember(account, password, 1, 1);
        GameController.startLogin(true, null, account, password);
    }

    /** A server push rather than the reply to one of our answers: its first value is the byte subOp. */
    private static boolean isPush(PacketBuilder packet, int subOp) {
        return packet.values.size() > 0 && packet.values.elementAt(0) instanceof ByteValue && packet.getByte(0) == subOp;
    }

    /** Shows the text a login or account reply ends with, if any. */
    private static void showResult(PacketBuilder packet) {
        int last = packet.values.size() - 1;
        if (last >= 0 && packet.values.elementAt(last) instanceof StringValue) {
            WindowManager.getInstance().createLabel(packet.getString(last));
        }
    }
}
