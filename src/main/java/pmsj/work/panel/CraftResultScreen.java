/*
 * Shows a list of result choices from the server and sends back the one the player picks. init
 * hides a template slot, binds the origin and back slots, and sends a request on channel 1059 with
 * sub-byte 0. A type-0 packet is split into equal-sized records; each record is stored in
 * resultHistory and gets its own ItemSlot, stacked under the template, and the screen is then
 * resized to fit them. A type-1 packet renames the window. Activating a result slot sends the
 * first value of its record, and the back slot dismisses the screen.
 */
package pmsj.work.panel;

import java.util.Vector;

import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;

public final class CraftResultScreen
	extends pmsj.work.widget.Screen
{
    
    private pmsj.work.widget.ItemSlot templateButton;

    
    private pmsj.work.widget.ItemSlot originButton;

    
    private pmsj.work.widget.ItemSlot[] resultButtons;

    
    private pmsj.work.widget.ItemSlot backButton;

    
    private final int idTemplateButton = 385002;

    
    private final int idOriginButton = 385010;

    
    private final int idBackButton = 385011;

    
    private Sprite titleStyle = new Sprite(6221427, 0);

    
    private Sprite textStyle = new Sprite(6221027, 0);

    
    /**
     * Holds one Pair array per result slot, appended in the same order as resultButtons, so
     * position i in onChildDetached finds the record of slot i.
     */
    private java.util.Vector resultHistory = new Vector();

    
    /**
     * These offsets match the packet reads in onPacket: the type byte at 0, the count at 1, and
     * record data from 2.
     */
    private final byte fieldType = 0;

    
    private final byte fieldCount = 1;

    
    private final byte fieldDataStart = 2;

    
    private final byte iconOffsetX = 28;

    
    private final byte iconAreaWidth = 72;

    
    private final byte framePadding = 5;

    
    private Sprite iconImage = new Sprite(6215815, 11);

    
    public CraftResultScreen()
    {
    }

    @Override
    public final void onPacket(PacketBuilder pkt)
    {
		switch(pkt.getByte(0))
		{
		default:
			break;
		case 1:
			pmsj.work.widget.WindowManager.getInstance().setName(pkt.getString(2));
			break;
		case 0:
			byte rCount = pkt.getByte(1);
			if (rCount > 0)
			{
				// Every record gets the same width: the values after the two header entries
				// divided by the count, with any remainder dropped. For example, 14 values and 3
				// results give (14-2)/3 = 4 values per record, starting at 2, 6 and 10.
				int interv = (pkt.values.size() - 2) / rCount;
				resultButtons = new ItemSlot[rCount];
				for (byte r = 0; r < rCount; r = (byte)(r + 1))
				{
					core.util.Pair[] resData = engine.util.PaintUtil.readPairs(interv, r * interv
							+ 2, pkt);
					resultHistory.addElement(resData);
					resultButtons[r] = new ItemSlot(
							resData[1].toString(),
							templateButton.width,
							templateButton.height);
					resultButtons[r].color = Colors.buttonColor;
					// Result r gets index 385003 + r. A slot whose index reaches 385011 still
					// works, because onChildDetached falls through to the search whenever the
					// widget is not backButton.
					resultButtons[r].index = 385002 + r + 1;
					resultButtons[r].addFlags(262144);
					resultButtons[r].posX = ((short)templateButton.posX);
					// Slots stack downward from the template's position, one template height
					// apart; with height 20, slot 2 sits 40 pixels below the template.
					resultButtons[r].posY = ((short)(templateButton.posY + templateButton.height * r));
					resultButtons[r].setIcons(titleStyle, textStyle);
					addChild(r + 10, resultButtons[r]);
					registerChild(resultButtons[r]);
					resultButtons[r].setIcons(titleStyle, textStyle);
				}
				if (resultButtons[0] != null)
				{
					selectById(resultButtons[0].index);
				}
				// The screen's origin sits 15 left of and 10 above the origin slot. Its height
				// runs from the origin slot's top to the last result's bottom, plus 20.
				this.posX = ((short)(originButton.posX - 15));
				this.posY = ((short)(originButton.posY - 10));
				resize(this.width - 30,
						resultButtons[resultButtons.length - 1]
								.getBottomEdge()
								- originButton.posY + 20);
			}
			break;
		}
    }

    @Override
    protected final void onChildDetached(pmsj.work.widget.Widget widget)
    {
		switch(widget.index)
		{
		case 385011:
			if (widget == backButton)
			{
				dismiss();
				break;
			}
			// fall through
		default:
			for (int i = 0; i < resultButtons.length; i++)
			{
				// Skips slots that don't match; the size check guards the elementAt lookup.
				if ((widget != resultButtons[i]) || (resultHistory.size() <= 0))
					continue;
				// Sends sub-byte 1 on the same channel init used to request the list, carrying the
				// int of the first pair in the matching record, then shows a waiting state.
				PacketBuilder.sendByteAndInt(1059, (byte)1,
						((core.util.Pair[])resultHistory.elementAt(i))[0].intValue());
				game.work.main.GameCanvas.setWaiting(true, false);
				break;
			}
			break;
		}
    }

    @Override
    protected final void init()
    {
		addFlag((byte)8);
		templateButton = ((pmsj.work.widget.ItemSlot)findWidget(385002));
		templateButton.setVisible(false);
		originButton = ((pmsj.work.widget.ItemSlot)findWidget(385010));
		originButton.setIconWithDefault(new Sprite(5590004));
		backButton = ((pmsj.work.widget.ItemSlot)findWidget(385011));
		backButton.setPendingIcon(new Sprite(6230000));
		PacketBuilder.sendByte(1059, (byte)0);
    }

    @Override
    public final void paintChildren(javax.microedition.lcdui.Graphics g, int clipx, int clipy)
    {
		// Before any result packet arrives, the frame height follows the hidden template instead
		// of the last result slot.
		int dHeight = resultButtons == null ? templateButton.getBottomEdge()
				- originButton.posY + 5 + templateButton.height / 2
				: resultButtons[resultButtons.length - 1].getBottomEdge()
						- originButton.posY
						+ 5 + templateButton.height / 2;
		GameController.getInstance();
		// The frame width is the template width plus twice the template's horizontal offset from
		// the origin slot plus 10, which centres the frame on the template column.
		GameController.drawFrame(g, originButton.posX - 5,
				originButton.posY - 5, templateButton.width
						+ (templateButton.posX - originButton.posX) * 2 + 10,
				dHeight - 2);
		super.paintChildren(g, clipx, clipy);
		if (iconImage != null)
		{
			// The icon is centred in a 72-pixel area that starts 28 pixels right of the origin
			// slot, and centred vertically on that slot, one pixel higher.
			iconImage.draw(
					g,
					originButton.posX
							+ 28
							+ (72 - iconImage.getWidth())
							/ 2,
					originButton.posY
							+ (originButton.height - iconImage.getHeight())
							/ 2 - 1);
		}
    }

    @Override
    protected final void onHide()
    {
		// Hiding this screen makes parent2 visible again before the base hide logic runs.
		if (parent2 != null)
			parent2.setVisible(true);
		super.onHide();
    }
}
