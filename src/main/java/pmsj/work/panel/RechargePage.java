/*
 * Lets the player pick a payment method and then either opens the card-entry window with a card
 * type code or, for the two web options, asks to leave the game for a payment page. init builds
 * the method list from the distribution channel and asks the server for card information (command
 * 283), which onPacket shows once it arrives. Buttons send query and total commands, or open a
 * feedback input whose text acceptText forwards as a chat message. Menu and dialog ids link the
 * steps: the list menu is handled by onMenuSelect, feedback input id 2 by acceptText, and dialog
 * ids 1 and 2 by onConfirm.
 */
package pmsj.work.panel;

import game.work.main.MainGameScreen;
import game.work.main.MyMidlet;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class RechargePage extends Screen {

   private TextPanel paymentList;
   private TextPanel cardList;
   private final int idPaymentList;
   private final int idQueryButton;
   private final int idFeedbackButton;
   private final int idTotalButton;
   private final int idCardList;
   private final byte feedbackInputId;
   private final int bankDialogId;
   private final int alipayDialogId;


   public RechargePage() {
      this.idPaymentList = 420015;
      this.idQueryButton = 420007;
      this.idFeedbackButton = 420017;
      this.idTotalButton = 420018;
      this.idCardList = 420019;
      this.feedbackInputId = 2;
      this.bankDialogId = 1;
      this.alipayDialogId = 2;
   }

   @Override
   public final void onOpen() {
      // The text is set when the page opens; the star codes inside it appear to select text
      // colour, as the same pattern recurs in the labels below.
      WindowManager.getInstance().setName("*9温馨提示：_*91、充值*31元*9立获*330仙晶*9，参与充值优惠活动，更可获仙晶返利。_*92、目前电信仅支持*3全国卡（卡号第四位为1），Q币卡须8位*9或*39位全数字账号*9，否则有可能造成充值不成功。_*93、充值如有疑问，请及时联系游戏客服帮助解决。");
   }

   @Override
   public final void onPacket(PacketBuilder packet) {
      // Only reply 283, the answer to the request made in init, is handled; it replaces the card
      // list with the text split into lines.
      switch(packet.getShort(0)) {
         case 283:
            this.cardList.reset();
            this.cardList.addSplitLines(packet.getString(1));
         default:
      }
   }

   @Override
   public final boolean acceptText(int inputId, String text) {
      // Id 2 is the feedback input opened from the feedback button. Empty text sends nothing, and
      // the method returns true in every case.
      if(inputId == 2 && text.length() > 0) {
         // Feedback goes out as a chat message on channel 2011 together with the local player's
         // name.
         PacketHandler.sendChat((short)2011, new StringBuffer(text), "", Blacklist.localPlayer.getName());
         WindowManager.getInstance().createLabel("*2您的建议已经提交到GM,如果您的建议被采纳您将会得到丰厚的奖励。");
      }

      return true;
   }

   @Override
   public final boolean onMenuSelect(String item) {
      if(item.equals("帐号充值")) {
         // With no selected item, or no text on it, the menu selection returns false; an unmatched
         // label returns true and does nothing.
         TextLayout selected = this.paymentList.getSelectedItem();
         if(selected == null) {
            return false;
         }

         String cardName = selected.getSelectedText();
         if(cardName == null) {
            return false;
         }

         // Each label must equal the text added in init exactly, including the two trailing spaces
         // of the one-card label. The card type codes are not contiguous: 0 to 9, then 13 and 15.
         if(cardName.equals("神州行充值卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)0);
         } else if(cardName.equals("电信充值卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)1);
         } else if(cardName.equals("联通充值卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)2);
         } else if(cardName.equals("手机银行卡充值（推荐）")) {
            // The two web options only open a confirmation here, with dialog ids 1 and 2;
            // onConfirm acts on the answer.
            WindowManager.getInstance().createDialog("打开充值网站将会切换出游戏, 是否打开充值网站？", 1, (Screen)this);
         } else if(cardName.equals("支付宝支付（手机）")) {
            WindowManager.getInstance().createDialog("打开充值网站将会切换出游戏, 是否打开充值网站？", 2, (Screen)this);
         } else if(cardName.equals("盛大卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)3);
         } else if(cardName.equals("征途卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)4);
         } else if(cardName.equals("Q币卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)5);
         } else if(cardName.equals("久游卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)6);
         } else if(cardName.equals("网易卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)7);
         } else if(cardName.equals("完美卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)8);
         } else if(cardName.equals("搜狐卡")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)9);
         } else if(cardName.equals("骏网一卡通  ")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)13);
         } else if(cardName.equals("神州付")) {
            ((RechargePanel)WindowManager.getInstance().getOrCreateWindow(400)).selectCardType((byte)15);
         }
      }

      return true;
   }

   @Override
   protected final void onChildDetached(Widget widget) {
      switch(widget.index) {
         case 420007:
            // The query button sends command 103 and then falls through to the empty cases and
            // break; 420008 to 420016, apart from the payment list, have no action.
            PacketHandler.sendCommand((short)103, 0);
         case 420008:
         case 420009:
         case 420010:
         case 420011:
         case 420012:
         case 420013:
         case 420014:
         case 420016:
         default:
            break;
         case 420015:
            WindowManager.getInstance().showStrings(new String[]{"帐号充值"}, this);
            break;
         case 420017:
            // Input dialog id 2 ties the entered text to acceptText.
            WindowManager.getInstance().openDialog("*3欢迎您给我们提充值建议！", 2, this, 255, "", 0, "");
            break;
         case 420018:
            PacketHandler.sendCommand((short)104, 0);
      }

   }

   @Override
   protected final void init() {
      this.paymentList = (TextPanel)this.findWidget(this.idPaymentList);
      this.paymentList.addFlags(3);
      this.cardList = (TextPanel)this.findWidget(this.idCardList);
      this.cardList.addFlags(2);
      this.cardList.startScroll();
      // the offered payment methods depend on the distribution channel
      if(Colors.channel != 0 && Colors.channel != 61) {
         if(Colors.channel >= 70 && Colors.channel <= 119) {
            this.paymentList.addLine("神州行充值卡");
            this.paymentList.addLine("电信充值卡");
            this.paymentList.addLine("联通充值卡");
            this.paymentList.addLine("骏网一卡通  ");
            this.paymentList.addLine("盛大卡");
            this.paymentList.addLine("征途卡");
            this.paymentList.addLine("久游卡");
            this.paymentList.addLine("网易卡");
            this.paymentList.addLine("完美卡");
            this.paymentList.addLine("搜狐卡");
         } else {
            this.paymentList.addLine("手机银行卡充值（推荐）");
            this.paymentList.addLine("支付宝支付（手机）");
            this.paymentList.addLine("神州行充值卡");
            this.paymentList.addLine("电信充值卡");
            this.paymentList.addLine("联通充值卡");
            this.paymentList.addLine("骏网一卡通  ");
            this.paymentList.addLine("盛大卡");
            this.paymentList.addLine("征途卡");
            this.paymentList.addLine("Q币卡");
            this.paymentList.addLine("久游卡");
            this.paymentList.addLine("网易卡");
            this.paymentList.addLine("完美卡");
            this.paymentList.addLine("搜狐卡");
         }
      } else {
         this.paymentList.addLine("神州付");
         this.paymentList.addLine("神州行充值卡");
         this.paymentList.addLine("电信充值卡");
         this.paymentList.addLine("联通充值卡");
         this.paymentList.addLine("骏网一卡通  ");
         this.paymentList.addLine("盛大卡");
      }

      this.findWidget(this.idQueryButton).setCaption("充值查询");
      this.findWidget(this.idFeedbackButton).setCaption("问题反馈");
      this.findWidget(this.idTotalButton).setCaption("充值总额");
      this.setTitle("帐号充值");
      this.selectById(this.idPaymentList);
      // Requests the card information that onPacket shows under reply 283.
      PacketHandler.sendCommand((short)283, 0);
      this.createLeftSoftKey();
   }

   @Override
   public final void onConfirm(int dialogId) {
      switch(dialogId) {
         case 1:
            // Both web options pass the channel and client type 53 to the payment page, then go
            // back to the login screen and exit the game, because opening the page switches out of
            // the game.
            MyMidlet.instance.openUrl("http://wap.gamepay.example/pay/wappay.php?channel=" + (int)Colors.channel + "&clientType=" + (short)53);
            MainGameScreen.getInstance();
            MainGameScreen.returnToLogin();
            MyMidlet.instance.exitGame();
            break;
         case 2:
            MyMidlet.instance.openUrl("http://wap.gamepay.example/pay/alipay/payIndex.php?channel=" + (int)Colors.channel + "&clientType=" + 53);
            MainGameScreen.getInstance();
            MainGameScreen.returnToLogin();
            MyMidlet.instance.exitGame();
      }

   }
}
