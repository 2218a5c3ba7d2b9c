/*
 * Creates, layers, opens and closes the game's windows, each addressed by an integer id.
 * createWindow turns an id into a new Screen of the matching class, placeWindow picks the stacking
 * layer for that id and hands the window to the inherited ComponentStack, and getOrCreateWindow
 * joins the two so that most open helpers reuse a window already open under its id. The helpers
 * then set the window's parent and load its data, while closeWindow removes a window by id and
 * runs its close hook. All state lives in one shared instance reached through getInstance, which
 * the static helpers call themselves.
 */
package pmsj.work.widget;

import java.util.Vector;

import pmsj.work.data.Sprite;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import game.work.main.GameCanvas;
import game.work.main.Dispatcher;
import game.work.main.MainGameScreen;
import game.work.main.PacketBuilder;
import pmsj.work.panel.AccountPasswordPanel;
import pmsj.work.panel.AchievementPanel;
import pmsj.work.panel.ActionSettingPanel;
import pmsj.work.panel.ActivityPanel;
import pmsj.work.panel.AddressPanel;
import pmsj.work.panel.AnnouncePanel;
import pmsj.work.panel.ArenaRankPage;
import pmsj.work.panel.ArenaRankScene;
import pmsj.work.panel.AttachmentPanel;
import pmsj.work.panel.AttributePanel;
import pmsj.work.panel.PetCompareScreen;
import pmsj.work.panel.AutoPathPanel;
import pmsj.work.panel.BagPanel;
import pmsj.work.panel.BattleFormation;
import pmsj.work.panel.BlessingPanel;
import pmsj.work.panel.BlockListPanel;
import pmsj.work.panel.BulletinPanel;
import pmsj.work.panel.ChallengeListScreen;
import pmsj.work.panel.ChannelMenu;
import pmsj.work.panel.CharacterPanel;
import pmsj.work.panel.ChatScreen;
import pmsj.work.panel.ChoicePanel;
import pmsj.work.panel.ConfirmPanel;
import pmsj.work.panel.ContactPanel;
import pmsj.work.panel.CraftPanel;
import pmsj.work.panel.CraftResultScreen;
import pmsj.work.panel.CreateRoleScreen;
import pmsj.work.panel.DivinePowerPanel;
import pmsj.work.panel.DropItemsPanel;
import pmsj.work.panel.DungeonPanel;
import pmsj.work.panel.EffectPanel;
import pmsj.work.panel.EmojiPanel;
import pmsj.work.panel.EquipPanel;
import pmsj.work.panel.EquipSlotPanel;
import pmsj.work.panel.EventPanel;
import pmsj.work.panel.ExchangePanel;
import pmsj.work.panel.ExpPanel;
import pmsj.work.panel.FestivalMenuPanel;
import pmsj.work.panel.FilterPanel;
import pmsj.work.panel.ForgeScreen;
import pmsj.work.panel.FriendList;
import pmsj.work.panel.FriendListScreen;
import pmsj.work.panel.GameHelpPanel;
import pmsj.work.panel.GiftPanel;
import pmsj.work.panel.GroupPanel;
import pmsj.work.panel.GuildApplyWindow;
import pmsj.work.panel.GuildInfoScreen;
import pmsj.work.panel.GuildMemberListScreen;
import pmsj.work.panel.GuildPanel;
import pmsj.work.panel.HelperPanel;
import pmsj.work.panel.InnerUpgradePage;
import pmsj.work.panel.ItemBagPanel;
import pmsj.work.panel.ItemCraftScreen;
import pmsj.work.panel.ItemListPanel;
import pmsj.work.panel.ItemListScreen;
import pmsj.work.panel.ItemPickerScreen;
import pmsj.work.panel.ItemTradePanel;
import pmsj.work.panel.LevelUpScene;
import pmsj.work.panel.LoginScreen;
import pmsj.work.panel.RechargePanel;
import pmsj.work.panel.MailListPanel;
import pmsj.work.panel.MailboxPanel;
import pmsj.work.panel.MainMenuPage;
import pmsj.work.panel.MapLoadingPanel;
import pmsj.work.panel.MapPanel;
import pmsj.work.panel.MemberProfileScreen;
import pmsj.work.panel.MentorRewardScreen;
import pmsj.work.panel.MentorScreen;
import pmsj.work.panel.MenuPanel;
import pmsj.work.panel.MessageBox;
import pmsj.work.panel.MessageLog;
import pmsj.work.panel.MessagePanel;
import pmsj.work.panel.MonsterPanel;
import pmsj.work.panel.NavPanel;
import pmsj.work.panel.NearbyPlayersPanel;
import pmsj.work.panel.NetworkPanel;
import pmsj.work.panel.NotePanel;
import pmsj.work.panel.NoticePanel;
import pmsj.work.panel.OfferingPanel;
import pmsj.work.panel.OptionPanel;
import pmsj.work.panel.PagedListScreen;
import pmsj.work.panel.PartyPanel;
import pmsj.work.panel.PersonalRecordScene;
import pmsj.work.panel.PetAptitudePanel;
import pmsj.work.panel.PetAttributePanel;
import pmsj.work.panel.PetFusionScreen;
import pmsj.work.panel.PetInfoPanel;
import pmsj.work.panel.PetListScreen;
import pmsj.work.panel.PetPanel;
import pmsj.work.panel.PetTaskWindow;
import pmsj.work.panel.PillUpgradeScreen;
import pmsj.work.panel.PopupMenu;
import pmsj.work.panel.PreviewPanel;
import pmsj.work.panel.ForgeDetailScreen;
import pmsj.work.panel.QuestListPanel;
import pmsj.work.panel.QuestPanel;
import pmsj.work.panel.QuickChatScreen;
import pmsj.work.panel.RankPanel;
import pmsj.work.panel.RecordListScreen;
import pmsj.work.panel.RechargePage;
import pmsj.work.panel.RecipeMenuScreen;
import pmsj.work.panel.SkillTargetPanel;
import pmsj.work.panel.RewardScreen;
import pmsj.work.panel.RoleSelectPage;
import pmsj.work.panel.SavePanel;
import pmsj.work.panel.SearchPanel;
import pmsj.work.panel.SecretPavilionScreen;
import pmsj.work.panel.ServerPicker;
import pmsj.work.panel.SettingsPanel;
import pmsj.work.panel.ShopBuyPanel;
import pmsj.work.panel.InfoTextPanel;
import pmsj.work.panel.ShopPanel;
import pmsj.work.panel.ShopScreen;
import pmsj.work.panel.SkillInfoPage;
import pmsj.work.panel.SkillPanel;
import pmsj.work.panel.SkillUpgradePanel;
import pmsj.work.panel.SkillUsePanel;
import pmsj.work.panel.SpiritSkillScreen;
import pmsj.work.panel.SpiritTaskWindow;
import pmsj.work.panel.StatusEffectPanel;
import pmsj.work.panel.ElementForgePanel;
import pmsj.work.panel.TabPanel;
import pmsj.work.panel.TaskScreen;
import pmsj.work.panel.TeamInfoPage;
import pmsj.work.panel.TeamListPage;
import pmsj.work.panel.TeamListPanel;
import pmsj.work.panel.TeamSearchPanel;
import pmsj.work.panel.TeamSwapPage;
import pmsj.work.panel.TextDialog;
import pmsj.work.panel.TitlePanel;
import pmsj.work.panel.TowerPanel;
import pmsj.work.panel.TradeScreen;
import pmsj.work.panel.CharacterScreen;
import pmsj.work.panel.VipLevelPanel;
import pmsj.work.panel.TurnCounterPanel;
import pmsj.work.panel.WorldMapPanel;

/**
 * Window ids serve both as createWindow type codes and, through placeWindow, as keys for the
 * stacking layer.
 */
public final class WindowManager extends ComponentStack
{
  /**
   * Created on the first getInstance call and reused afterwards; every static helper reaches the
   * stack through it.
   */
  private static WindowManager instance;
  /**
   * Script index that createLabel passes to createLabelAt when the caller gives none.
   */
  private final short defaultSize = 3000;
  
  /**
   * Private, so the only instance is the one getInstance makes.
   */
  private WindowManager()
  {
  }
  
  /**
   * Returns the tab window at id, creating it when it is not open. The cmds are window ids for the
   * tabs and the names are their labels, matched by position.
   */
  private TabPanel obtainPanel(int id, int[] cmds, String[] names, String title) {
    TabPanel panel = (TabPanel) findById(id);
    if (panel == null) {
      panel = (TabPanel) getOrCreateWindow(id);
      // Tabs are built only on first creation; a panel already on the stack keeps its earlier tabs
      // and title and is not placed again by this method.
      panel.buildTabs(cmds, names, title);
    }
    return panel;
  }
  
  /**
   * Opens the trade panel with three fixed options for the given items, then sets a title made of
   * a fixed prefix and itemName.
   */
  public static void showGiftMenu(Vector items, String itemName, Screen parent) {
    String[] opts = {"\u8d60\u9001", "\u67e5\u770b", "\u4e22\u5f03"};
    // Bag mode, no extra list, count 0, style 0 and an empty script name; the title is set only
    // after open has loaded the items.
    ItemTradePanel panel = getInstance().createFullMenu(parent, items, Inventory.bagType, opts, 0, null, 0, "");
    panel.setTitle("\u8d60\u9001:" + itemName);
  }
  
  /**
   * Pushes the value only to a window that is already open; an id with no open window is ignored
   * and not created.
   */
  public static void updateWindow(int id, int value) {
    Screen win = getInstance().findById(id);
    if (win != null)
      win.setValue(value);
  }
  
  /**
   * Maps a window id to its screen class. Several ids share one class (28 to 30, 31 and 32, 340 to
   * 343, 362 to 365, 380 to 382, 501 to 503). Any unlisted id, such as 999, falls to a plain
   * Screen, so the result is never null. Callers that cast the result must pass an id whose case
   * yields that class, or the cast throws.
   */
  public static Screen createWindow(int type) {
    Screen win;
    
    switch (type)
    {
    case 1:
      win = new TextDialog();
      break;
    case 2:
      win = new LoginScreen();
      break;
    case 3:
      // Id 3 returns the MainGameScreen singleton instead of a new object, so every lookup of this
      // id shares one game screen.
      win = MainGameScreen.getInstance();
      break;
    case 4:
      win = new ChoicePanel();
      break;
    case 5:
      win = new BagPanel();
      break;
    case 6:
      win = new ItemListScreen();
      break;
    case 7:
      win = new ShopScreen();
      break;
    case 8:
      win = new CharacterScreen();
      break;
    case 9:
      win = new MessagePanel();
      break;
    case 10:
      win = new ServerPicker();
      break;
    case 11:
      win = new ItemTradePanel();
      break;
    case 12:
      win = new GameHelpPanel();
      break;
    case 14:
      win = new RoleSelectPage();
      break;
    case 16:
      win = new SearchPanel();
      break;
    case 18:
      win = new EquipPanel();
      break;
    case 20:
      win = new MenuPanel();
      break;
    case 21:
      win = new ChatScreen();
      break;
    case 23:
      win = new SettingsPanel();
      break;
    case 26:
      win = new ItemListPanel();
      break;
    case 28:
    case 29:
    case 30:
      win = new PopupMenu();
      break;
    case 31:
    case 32:
      win = new TabPanel();
      break;
    case 44:
      win = new AddressPanel();
      break;
    case 45:
      win = new WorldMapPanel();
      break;
    case 46:
      win = new AutoPathPanel();
      break;
    case 47:
      win = new PetListScreen();
      break;
    case 48:
      win = new GiftPanel();
      break;
    case 50:
      win = new MessageBox();
      break;
    case 61:
      win = new MapLoadingPanel();
      break;
    case 70:
      win = new ConfirmPanel();
      break;
    case 71:
      win = new GroupPanel();
      break;
    case 73:
      win = new FestivalMenuPanel();
      break;
    case 74:
      win = new PetTaskWindow();
      break;
    case 80:
      win = new TradeScreen();
      break;
    case 81:
      win = new GuildApplyWindow();
      break;
    case 83:
      win = new ExpPanel();
      break;
    case 103:
      win = new ElementForgePanel();
      break;
    case 104:
      win = new MailboxPanel();
      break;
    case 105:
      win = new PetFusionScreen();
      break;
    case 107:
      win = new ActionSettingPanel();
      break;
    case 108:
      win = new TurnCounterPanel();
      break;
    case 112:
      win = new OptionPanel();
      break;
    case 114:
      win = new AccountPasswordPanel();
      break;
    case 128:
      win = new TeamInfoPage();
      break;
    case 133:
      win = new AttributePanel();
      break;
    case 134:
      win = new PillUpgradeScreen();
      break;
    case 137:
      win = new PetAttributePanel();
      break;
    case 138:
      win = new PetAptitudePanel();
      break;
    case 139:
      win = new PetCompareScreen();
      break;
    case 140:
      win = new InnerUpgradePage();
      break;
    case 141:
      win = new PetInfoPanel();
      break;
    case 178:
      win = new PetPanel();
      break;
    case 179:
      win = new ForgeScreen();
      break;
    case 203:
      win = new ItemBagPanel();
      break;
    case 204:
      win = new SkillPanel();
      break;
    case 205:
      win = new NotePanel();
      break;
    case 210:
      win = new NavPanel();
      break;
    case 216:
      win = new MessageLog();
      break;
    case 300:
      win = new NoticePanel();
      break;
    case 301:
      win = new FriendListScreen();
      break;
    case 302:
      win = new QuestListPanel();
      break;
    case 303:
      win = new BlockListPanel();
      break;
    case 305:
      win = new TeamSearchPanel();
      break;
    case 306:
      win = new GuildPanel();
      break;
    case 307:
      win = new ChannelMenu();
      break;
    case 308:
      win = new EmojiPanel();
      break;
    case 309:
      win = new LevelUpScene();
      break;
    case 310:
      win = new MainMenuPage();
      break;
    case 313:
      win = new RankPanel();
      break;
    case 314:
      win = new ContactPanel();
      break;
    case 315:
      win = new GuildMemberListScreen();
      break;
    case 316:
      win = new FilterPanel();
      break;
    case 317:
      win = new MemberProfileScreen();
      break;
    case 318:
      win = new GuildInfoScreen();
      break;
    case 319:
      win = new NearbyPlayersPanel();
      break;
    case 321:
      win = new StatusEffectPanel();
      break;
    case 322:
      win = new PagedListScreen();
      break;
    case 324:
      win = new ExchangePanel();
      break;
    case 325:
      win = new CraftPanel();
      break;
    case 326:
      win = new SkillUsePanel();
      break;
    case 327:
      win = new MonsterPanel();
      break;
    case 328:
      win = new SkillTargetPanel();
      break;
    case 329:
      win = new SkillUpgradePanel();
      break;
    case 330:
      win = new ShopBuyPanel();
      break;
    case 331:
      win = new SpiritSkillScreen();
      break;
    case 332:
      win = new HelperPanel();
      break;
    case 333:
      win = new PreviewPanel();
      break;
    case 334:
      win = new AchievementPanel();
      break;
    case 335:
      win = new TowerPanel();
      break;
    case 336:
      win = new MentorScreen();
      break;
    case 337:
      win = new MentorRewardScreen();
      break;
    case 338:
      win = new BlessingPanel();
      break;
    case 340:
    case 341:
    case 342:
    case 343:
      win = new RecipeMenuScreen();
      break;
    case 350:
      win = new EffectPanel();
      break;
    case 352:
      win = new NetworkPanel();
      break;
    case 354:
      win = new CreateRoleScreen();
      break;
    case 355:
      win = new ForgeDetailScreen();
      break;
    case 356:
      win = new ActivityPanel();
      break;
    case 357:
      win = new ItemCraftScreen();
      break;
    case 358:
      win = new DivinePowerPanel();
      break;
    case 359:
      win = new EventPanel();
      break;
    case 361:
      win = new QuestPanel();
      break;
    case 362:
    case 363:
    case 364:
    case 365:
      win = new ChallengeListScreen();
      break;
    case 368:
      win = new DropItemsPanel();
      break;
    case 370:
      win = new SkillInfoPage();
      break;
    case 372:
      win = new InfoTextPanel();
      break;
    case 374:
      win = new PartyPanel();
      break;
    case 375:
      win = new RewardScreen();
      break;
    case 380:
    case 381:
    case 382:
      win = new ItemPickerScreen();
      break;
    case 385:
      win = new CraftResultScreen();
      break;
    case 386:
      win = new SavePanel();
      break;
    case 387:
      win = new VipLevelPanel();
      break;
    case 388:
      win = new BulletinPanel();
      break;
    case 389:
      win = new CharacterPanel();
      break;
    case 390:
      win = new AnnouncePanel();
      break;
    case 395:
      win = new TeamSwapPage();
      break;
    case 396:
      win = new DungeonPanel();
      break;
    case 397:
      win = new FriendList();
      break;
    case 399:
      win = new TaskScreen();
      break;
    case 400:
      win = new RechargePanel();
      break;
    case 401:
      win = new BattleFormation();
      break;
    case 402:
      win = new ShopPanel();
      break;
    case 403:
      win = new TeamListPage();
      break;
    case 404:
      win = new QuickChatScreen();
      break;
    case 405:
      win = new MapPanel();
      break;
    case 406:
      win = new MailListPanel();
      break;
    case 407:
      win = new AttachmentPanel();
      break;
    case 408:
      win = new SpiritTaskWindow();
      break;
    case 410:
      win = new ArenaRankPage();
      break;
    case 411:
      win = new ArenaRankScene();
      break;
    case 412:
      win = new OfferingPanel();
      break;
    case 413:
      win = new PersonalRecordScene();
      break;
    case 420:
      win = new RechargePage();
      break;
    case 421:
      win = new TitlePanel();
      break;
    case 422:
      win = new RecordListScreen();
      break;
    case 501:
    case 502:
    case 503:
      win = new TeamListPanel();
      break;
    case 510:
      win = new SecretPavilionScreen();
      break;
    case 511:
      win = new EquipSlotPanel();
      break;
    default:
      // Unknown ids still get a window, so callers never receive null here.
      win = new Screen();
      break;
    }
    
    return win;
  }
  
  /**
   * Lazily creates the manager on the first call; later calls return that same object.
   */
  public static WindowManager getInstance() {
    if (instance == null)
      instance = new WindowManager();
    return instance;
  }
  
  /**
   * Opens or reuses tab window 31, whose four tabs are window ids 8, 133, 358 and 321 from
   * createWindow. After the selection is refreshed, a one-byte message with code 1039 and value 1
   * goes out through PacketBuilder, and resetWindow(31) then calls refresh on the panel just
   * obtained.
   */
  public static TabPanel openCharacterPanel() {
    int[] cmds = {8, 133, 358, 321};
    String[] names = {"\u57fa\u7840", "\u5c5e\u6027", "\u795e\u901a", "\u72b6\u6001"};
    
    TabPanel pp = getInstance().obtainPanel(31, cmds, names, "\u4eba\u7269");
    pp.refreshSelection();
    PacketBuilder.sendByte(1039, (byte)1);
    getInstance().resetWindow(31);
    return pp;
  }
  
  /**
   * Refreshes the window only if it is open; a closed id is skipped.
   */
  public static void resetWindow(int wid) {
    Screen win = getInstance().findById(wid);
    if (win != null)
      win.refresh();
  }
  
  /**
   * The cmds values 141, 137, 134 and 138 are window ids in createWindow. The tab's page is shown
   * (TabPanel.scrollUp) on every call, so reopening switches to the requested tab.
   */
  public static TabPanel openPetPanel(int tab) {
    int[] cmds = {141, 137, 134, 138};
    String[] names = {"\u57fa\u7840", "\u5c5e\u6027", "\u5185\u4e39", "\u8d44\u8d28"};
    
    // placeWindow puts id 32 on layer 31, the same layer as the character panel.
    TabPanel panel = getInstance().obtainPanel(32, cmds, names, "\u5ba0\u7269");
    panel.scrollUp(tab);
    return panel;
  }
  
  /**
   * Replaces any dialog at id 1 with a new one and loads its content from the animation type,
   * script name, script index and extra data. The title argument is passed on as createDialog's
   * animation file.
   */
  public final Screen openDialog(String title, int configType, Screen back, int animationType, String scriptName, int scriptIndex, String extraData) {
    TextDialog dialog = createDialog(title, configType, back);
    if (dialog != null) {
      dialog.setContent(animationType, scriptName, scriptIndex, extraData);
    }
    return dialog;
  }
  
  /**
   * Differs from openDialog in two ways. The content always loads with script index 2, and the
   * scriptIndex argument, which here comes after extraData, is then passed to the dialog as a key
   * action. Switching a call between the two methods means reordering the last two arguments.
   */
  public final Screen openDialogWithTitle(String title, int configType, Screen back, int animationType, String scriptName, String extraData, int scriptIndex) {
    TextDialog dialog = createDialog(title, configType, back);
    if (dialog != null) {
      dialog.setContent(animationType, scriptName, 2, extraData);
      dialog.handleKeyAction(scriptIndex);
    }
    return dialog;
  }
  
  /**
   * Id 1 holds one dialog at a time. The old dialog is removed before a new TextDialog is placed,
   * on layer 1, so no earlier dialog state carries over. The parent is set before init runs, and
   * GameCanvas.refresh is called last.
   */
  public final TextDialog createDialog(String animationFile, int slot, Screen back) {
    removeById(1);
    TextDialog dialog = new TextDialog();
    placeWindow(1, dialog);
    dialog.setParent(back);
    dialog.init(slot, animationFile);
    GameCanvas.refresh();
    return dialog;
  }
  
  /**
   * Builds a named dialog, then adds flag bits 262660 to its widget 1001. That widget must exist
   * and be a TextPanel after setLabels, or the cast fails.
   */
  public final TextDialog createLabeledDialog(String animationFile, int slot, Screen back, String label1, String label2) {
    TextDialog dialog = createNamedDialog(animationFile, slot, back, label1, label2);
    TextPanel label = (TextPanel)dialog.findWidget(1001);
    label.addFlags(262660);
    return dialog;
  }
  
  /**
   * Shortcut for createTargetMenu with mode 0, no options, count 0, no equipment piece, style 0
   * and the flag off.
   */
  public final ItemTradePanel createMenu(Screen back, Vector items) {
    return createTargetMenu(back, items, (byte)0, null, 0, null, 0, false);
  }
  
  /**
   * Reuses or creates the trade panel at id 11, which placeWindow puts on layer 5, then sets its
   * parent and loads it. Here style goes to open's fifth argument and a fixed 0 to its eighth.
   * createTargetMenu does the reverse, so the two style parameters are not interchangeable.
   */
  public final ItemTradePanel createFullMenu(Screen back, Vector items, byte mode, String[] options, int count, Vector extra, int style, String scriptName) {
    ItemTradePanel menu = (ItemTradePanel)getOrCreateWindow(11);
    menu.setParent(back);
    menu.open(items, mode, options, extra, style, null, count, 0, false, scriptName);
    return menu;
  }
  
  /**
   * Shares the one ItemTradePanel at id 11 with createFullMenu while it is open. This form passes
   * the equipment piece and the flag, and leaves the extra list null and the script name empty.
   */
  public final ItemTradePanel createTargetMenu(Screen back, Vector items, byte mode, String[] options, int count, Equipment glyph, int style, boolean flag) {
    ItemTradePanel menu = (ItemTradePanel)getOrCreateWindow(11);
    menu.setParent(back);
    menu.open(items, mode, options, null, 0, glyph, count, style, flag, "");
    return menu;
  }
  
  /**
   * Uses defaultSize, 3000, as the script index.
   */
  public final MessageBox createLabel(String animationFile) {
    return createLabelAt(animationFile, defaultSize);
  }
  
  /**
   * Reuses the MessageBox at id 50 while it is open, so successive calls go to the same box
   * instead of opening new ones.
   */
  public final MessageBox createLabelAt(String animationFile, int scriptIndex) {
    MessageBox label = (MessageBox)getOrCreateWindow(50);
    label.appendMessage(animationFile, scriptIndex);
    return label;
  }
  
  /**
   * Window 47 is reused if open, and a null parent leaves a reused screen's earlier parent in
   * place. The data is reloaded on every call.
   */
  public final PetListScreen createList(Vector items, String[] options, int selected, boolean back, boolean mode, Screen parent) {
    PetListScreen screen = (PetListScreen)getOrCreateWindow(47);
    if (parent != null) {
      screen.setParent(parent);
    }
    screen.setData(items, options, selected, back, mode);
    return screen;
  }
  
  /**
   * Defaults to the first entry selected and both boolean flags off.
   */
  public final PetListScreen createSimpleList(Vector items, String[] options, Screen parent) {
    return createList(items, options, 0, false, false, parent);
  }
  
  /**
   * Opens list panel 26 in choose mode. The value is stored on the panel and also passed to
   * refreshItems along with extra, and a null back keeps the earlier parent.
   */
  public final ItemListPanel createBarPanel(Screen back, byte value, int[] extra) {
    ItemListPanel panel = (ItemListPanel)getOrCreateWindow(26);
    if (back != null) {
      panel.setParent(back);
    }
    panel.setMode(ItemListPanel.MODE_CHOOSE);
    panel.setValue(value);
    panel.refreshItems(value, extra);
    
    return panel;
  }
  
  /**
   * Picks a layer for the id and adds the window to the inherited stack. Unlisted ids use their
   * own number as the layer, and the rest borrow another window's layer. For example, 29 and 30 go
   * on 28, 381 and 382 go on 380, and 12, 48 and 503 go on 301. The boolean that addComponent
   * returns is ignored.
   */
  public final void placeWindow(int wid, Screen win) {
    int zOrder;
    
    // Several window ids share the layer of another window.
    switch (wid)
    {
    // Ids 10 and 310 also reset Dispatcher.status to 0 each time they are placed, including on
    // reuse through getOrCreateWindow.
    case 10: 
    case 310: 
      Dispatcher.status = 0;
      zOrder = wid;
      break;
    case 11: 
      zOrder = 5;
      break;
    case 12: 
    case 48: 
    case 73: 
    case 81: 
    case 302: 
    case 303: 
    case 305: 
    case 306: 
    case 315: 
    case 316: 
    case 319: 
    case 326: 
    case 327: 
    case 329: 
    case 332: 
    case 368: 
    case 388: 
    case 396: 
    case 403: 
    case 404: 
    case 406: 
    case 408: 
    case 501: 
    case 502: 
    case 503: 
      zOrder = 301;
      break;
    case 29: 
    case 30: 
      zOrder = 28;
      break;
    case 31: 
    case 32: 
      zOrder = 31;
      break;
    case 178: 
    case 317: 
    case 370: 
    case 422: 
      zOrder = 9;
      break;
    case 216: 
      zOrder = 23;
      break;
    case 300: 
    case 399: 
      zOrder = 313;
      break;
    case 325: 
      zOrder = 44;
      break;
    case 330: 
    case 389: 
      zOrder = 324;
      break;
    case 334: 
    case 350: 
    case 356: 
    case 375: 
    case 386: 
    case 387: 
      zOrder = 322;
      break;
    case 336: 
    case 338: 
    case 397: 
    case 421: 
      zOrder = 333;
      break;
    case 337: 
      zOrder = 104;
      break;
    case 341: 
    case 342: 
    case 343: 
      zOrder = 340;
      break;
    case 355: 
      zOrder = 328;
      break;
    case 362: 
    case 363: 
    case 364: 
    case 365: 
      zOrder = 335;
      break;
    case 372: 
      zOrder = 50;
      break;
    case 179: 
    case 374: 
    case 402: 
      zOrder = 356;
      break;
    case 381: 
    case 382: 
      zOrder = 380;
      break;
    default: 
      zOrder = wid;
      break;
    }
    
    if (!super.addComponent(wid, win, zOrder)) {}
  }
  
  /**
   * Hands a packet to window wid. With create set, the window is made and placed first if needed.
   * Without it, a packet for a window that is not open is dropped.
   */
  public final void applyTarget(int wid, PacketBuilder pkt, boolean create)
  {
    Screen win;
    
    if (create)
    {
      win = getOrCreateWindow(wid);
    } else {
      win = findById(wid);
    }
    if (win != null) {
      win.onPacket(pkt);
    }
  }
  
  /**
   * Same as showListAt with xSize 1 and the layout flag off.
   */
  public final void showList(Vector names, Screen back) {
    showListAt(names, back, 1, false);
  }
  
  /**
   * Copies the Vector into a String array, so every element must be a String or the cast throws.
   * An empty Vector yields an empty names array.
   */
  public final void showListAt(Vector namesList, Screen back, int xSize, boolean layoutType) {
    String[] names = new String[namesList.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ((String)namesList.elementAt(i));
    }
    showStringMenu(names, back, xSize, layoutType);
  }
  
  /**
   * Array form of showList, also with xSize 1 and mode off.
   */
  public final void showStrings(String[] names, Screen back) {
    showStringMenu(names, back, 1, false);
  }
  
  /**
   * Always builds a new PopupMenu rather than reusing one, so up to three popups can be stacked,
   * all on layer 28. When ids 28, 29 and 30 are all open, the call does nothing.
   */
  public final void showStringMenu(String[] names, Screen back, int xSize, boolean mode) {
    // Popup menus use the first free slot among 28 to 30.
    for (int wid = 28; wid <= 30; wid++) {
      if (findById(wid) == null) {
        PopupMenu win = new PopupMenu();
        placeWindow(wid, win);
        win.setParent(back);
        win.show(names, xSize, mode, null, null);
        
        break;
      }
    }
  }
  
  /**
   * Cycles two item pickers at ids 380 and 381. If 380 is not open, it is created with the given
   * parent. If it is open but hidden, it is shown again. If it is shown, it is hidden and 381 is
   * handled the same way, except that a new 381 takes 380 as parent instead of the argument.
   * Example: the first call creates 380, the second hides 380 and creates 381, and the third, with
   * both shown, hides both.
   */
  public final void showDualMenu(String[] names, Sprite[] items, Screen parent, Sprite selectedItem) {
    for (int wid = 380; wid <= 381; wid++) {
      if (findById(wid) == null) {
        ItemPickerScreen listPanel = new ItemPickerScreen();
        placeWindow(wid, listPanel);
        parent = wid > 380 ? findById(380) : parent;
        listPanel.setParent(parent);
        listPanel.openPicker(names, items, selectedItem);
        
        break;
      }
      Screen win = findById(wid);
      if (!win.isVisible()) {
        win.setVisible(true);
        break;
      }
      win.setVisible(false);
    }
  }
  
  /**
   * Replaces the dialog at id 1 just as createDialog does, then sets its two labels.
   */
  public final TextDialog createNamedDialog(String animationFile, int slot, Screen back, String label1, String label2) {
    TextDialog dialog = createDialog(animationFile, slot, back);
    dialog.setLabels(label1, label2);
    return dialog;
  }
  
  /**
   * Opens or reuses MessagePanel 9 and passes the message to its parseTextLines; no name field is
   * set here.
   */
  public final void setName(String message) {
    ((MessagePanel)getOrCreateWindow(9)).parseTextLines(message);
  }
  
  /**
   * Looks the id up first and creates a window only when none is open, so an open window keeps its
   * state. placeWindow runs in both cases, which also repeats its side effects, such as the
   * Dispatcher.status reset for ids 10 and 310.
   */
  public final Screen getOrCreateWindow(int wid) {
    Screen win = findById(wid);
    if (win == null)
      win = createWindow(wid);
    placeWindow(wid, win);
    return win;
  }
  
  /**
   * Closes an open window: it leaves the stack, then its onClose runs, so an onClose that calls
   * dismiss again finds nothing to close. A window a submenu opened (the picker 381 that
   * MainGameScreen.attachNavigation hid) shows that submenu again. Does nothing if the window is
   * not open.
   */
  public final void closeWindow(int wid) {
    Screen win = findById(wid);
    if (win != null) {
      removeById(wid);
      win.onClose();
      if (win.parent2 instanceof ItemPickerScreen)
        win.parent2.onShow();
    }
  }
  
  /**
   * A trip to another map (a task's route or scroll, 神炼值's 提交任务, a dungeon's 自动寻路, a worn
   * piece's 传送) closes the windows it may start from and the main menu (380, 381), so the role
   * arrives on a clean map.
   */
  public final void closeForTravel() {
    // closeWindow skips ids that are not open, so the whole list can be closed whatever is
    // currently showing.
    int[] wids = {74, 399, 408, 396, 18, 380, 381};
    for (int i = 0; i < wids.length; i++) {
      closeWindow(wids[i]);
    }
  }
  
  /**
   * Opens or reuses the nearby players panel at id 319, on layer 301, and passes viewMode to it as
   * a key action.
   */
  public final void setPetState(int viewMode) {
    NearbyPlayersPanel pp = (NearbyPlayersPanel)getOrCreateWindow(319);
    pp.handleKeyAction(viewMode);
  }
}
