package pmsj.work.panel;

import core.util.Pair;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.data.Colors;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * Window 355 (layout 328): the forge window for one recipe picked in ForgeScreen. The 1084/2 reply
 * lists what the recipe takes; 打造 sends 1084/3, the reply's text is shown and the list is asked for again.
 */
public final class ForgeDetailScreen extends Screen {
    private Pair[] recipe;

    public final void setRecipe(Pair[] recipe) {
        this.recipe = recipe;
        setTitle(recipe[4].toString());
    }

    /** 1084 {Byte 2, Int recipe, Int silver, Byte n, (Str material, Short needed, Short held)*}; {Byte 3, Byte result, Str text}. */
    @Override
    public final void onPacket(PacketBuilder packet) {
        if (packet.getByte(0) == 2) {
            TextPanel list = (TextPanel) findWidget(328001);
            list.reset();
            list.addLine("*9\u6240\u9700\u94f6\u4e24:*0" + packet.getIntField(2));
            for (int i = 0; i < packet.getByte(3); i++) {
                int needed = packet.getShort(5 + i * 3);
                int held = packet.getShort(6 + i * 3);
                list.addLine("*9" + packet.getString(4 + i * 3) + ":*" + (held < needed ? Colors.alertColor : Colors.normalColor) + held + "/" + needed);
            }
        } else if (packet.getByte(0) == 3) {
            WindowManager.getInstance().createLabel(packet.getString(2));
            PacketBuilder.sendByteAndInt(1084, (byte) 2, recipe[0].intValue()); // what the bag holds now
        }
    }

    @Override
    protected final void onChildDetached(Widget widget) {
        if (widget.index == 328002 && recipe != null) {
            PacketBuilder.sendByteAndInt(1084, (byte) 3, recipe[0].intValue());
            GameCanvas.setWaiting(true, false);
        }
    }
}
