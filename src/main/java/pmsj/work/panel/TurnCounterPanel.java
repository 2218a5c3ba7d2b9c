/*
 * Shows the number of auto-play turns left and handles four buttons: 108003 opens window 107,
 * 108004 turns auto turns off and redraws, 108005 redraws, and 108007 opens window 21.
 */
package pmsj.work.panel;

import game.work.main.AutoPlayState;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class TurnCounterPanel extends Screen {
	final int panelId = 108002;
	final int helpButtonId = 108003;
	final int endButtonId = 108004;
	final int refreshButtonId = 108005;
	
	final int counterLabelId = 108006;
	final int extraViewId = 108009;
	final int itemButtonId = 108007;
	
	@Override
	public final void refresh() {
		TextPanel textpanel_target = (TextPanel)this.findWidget(108006);
		int int_count = AutoPlayState.getInstance().getAutoTurns();
		StringBuffer buffer = new StringBuffer();
		buffer.append("*9");
		buffer.append("剩");
		// Three turns or fewer use the "*2" marker and more use "*3"; with 5 turns the caption
		// reads "*9剩*35*9回合".
		if(int_count <= 3) {
			buffer.append("*2");
		} else {
			buffer.append("*3");
		}
		textpanel_target.setCaption(buffer.append(int_count).append("*9").append("回合").toString());
	}
	
	@Override
	protected final void onChildDetached(Widget arg0) {
		switch(arg0.index) {
			case 108003:
				WindowManager.getInstance().getOrCreateWindow(107);
				break;
			case 108004:
				AutoPlayState.getInstance().setAutoTurns(false);
				this.refresh();
				break;
			case 108005:
				this.refresh();
				break;
			case 108007:
				WindowManager.getInstance().getOrCreateWindow(21);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected final void init() {
		this.addFlag((byte)1);
	}
}
