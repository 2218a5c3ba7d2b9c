/*
 * Holds the game client's static helpers and a singleton painter. The helpers cover map-layer icon
 * setup, tile-row strings, stepping around blocked tiles, login and session packets, and skill and
 * loot actions. The painter draws connectors, page dots, frames, stat bars, a progress panel and
 * gauges. Static methods act through other singletons (Player, PlayerData, WindowManager,
 * Dispatcher, Connection, GameCanvas) and shared static fields. For example, saveServerAddress
 * writes LoginInfo.serverAddress in the same four-part '|' form that autoLogin later loads from
 * Storage and checks. Instance methods share sprites and one reused StringBuffer, all set up by
 * the private constructor that getInstance calls once. The two gauge methods need resetGauge to
 * run first, or they draw zero-width bars.
 */
package game.work.main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.items.Blacklist;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.Item;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.MapUtil;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.PlayerStats;
import pmsj.work.items.Skill;
import pmsj.work.widget.Grid;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;
import pmsj.work.panel.NetworkPanel;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import engine.graphics.Drawing;
import engine.graphics.Icon;
import engine.graphics.Drawable;
import engine.geom.Bounds;
import core.util.Pair;
import core.util.ServerInfo;
import core.util.ByteValue;
import core.util.IntValue;
import core.util.ShortValue;
import core.util.OutPacket;
import core.util.Storage;
import engine.util.SessionState;
import engine.util.PaintUtil;

public final class GameController {
    /**
     * Created lazily by the first getInstance call and kept for all later calls.
     */
    private static GameController instance;
    private static final Sprite arrowIcon = new Sprite(5560710, 0);
    /**
     * cachedText and cachedTextX remember the last string drawProgressPanel centred and its x, so
     * the text is measured again only when a different String object arrives.
     */
    private String cachedText;
    private int cachedTextX;
    private int gaugeWidth;
    private Sprite valueMarker = new Sprite(230413);
    private Sprite barBackground = new Sprite(230506, 0);
    private Sprite barFillBody = new Sprite(230506, 1);
    private Sprite barFillEnd = new Sprite(230506, 2);
    private Sprite barIconLeft = new Sprite(230306, 0);
    private Sprite barLeftCap = new Sprite(230306, 1);
    private Sprite barRightCap = new Sprite(230306, 2);
    /**
     * Every stat bar stretches its background over 110 pixels. Stat values above 15000 are cut to
     * 15000 before PaintUtil.interpolate scales them to this width, and slotCount fixes the panel
     * at six rows.
     */
    private final int barWidth = 110;
    private final int barMaxValue = 15000;
    private final byte slotCount = 6;
    /**
     * Measured from statNames[0] alone, so every bar in drawStatsPanel starts at the same x, just
     * right of that label.
     */
    private int labelWidth;
    public Sprite normalBarLeft;
    public Sprite normalBarMid;
    public Sprite normalBarRight;
    public Sprite dimBarLeft;
    public Sprite dimBarMid;
    public Sprite dimBarRight;
    /**
     * Shared scratch buffer for drawCounter and drawLevelRow. Each of them empties it with
     * setLength(0) before appending.
     */
    private StringBuffer textBuilder;

    /**
     * Only getInstance calls this. Colors.font and Colors.statNames must be ready before the first
     * call, because labelWidth is measured here.
     */
    private GameController() {
        labelWidth = Colors.font.stringWidth(Colors.statNames[0]);
        normalBarLeft = new Sprite(2400506, 0);
        normalBarMid = new Sprite(2400506, 1);
        normalBarRight = new Sprite(2400506, 2);
        dimBarLeft = new Sprite(2400406, 0);
        dimBarMid = new Sprite(2400406, 1);
        dimBarRight = new Sprite(2400406, 2);
        textBuilder = new StringBuffer();
    }

    /**
     * Loads the icon for the tile's map type and, for type 101000, sets slots 32 to 34 to 0. When
     * tileId is nonzero, it writes 40000 plus the last four digits of tileId into the slot at the
     * map level, or at level + 1 for types of 102000 and up. A tileId of 102345 gives 42345. Slots
     * 0 to 31 are zeroed after that write, so the 40000-based value survives only at a slot index
     * of 32 or more.
     */
    public static Icon createMapLayer(int tileId) {
        int mapType = MapUtil.getMapType(tileId);
        Icon icon = Icon.load(mapType, false);
        if (101000 == mapType) {
            for (int k = 0; k < 3; ++k) {
                icon.set(k + 32, 0);
            }
        }
        if (tileId != 0) {
            int level = MapUtil.getMapLevel(tileId);
            icon.set((mapType >= 102000) ? (level + 1) : level, 40000 + tileId % 10000);
        }
        for (int k = 0; k <= 31; ++k) {
            icon.set(k, 0);
        }
        return icon;
    }

    /**
     * Appends count ids whose frame cycles as index % period, then pads with frames shifted by
     * period. Without wrapToLimit it pads up to the next multiple of period; with it, up to limit.
     * Example: count 5, period 3, no wrap gives frames 0,1,2,0,1 and then 5. With wrap and limit 8
     * the padding is 5,3,4. period must be nonzero, or the division or modulo throws.
     */
    public static String buildTileRow(final int tileId, final int count, final int limit, final int period, final boolean wrapToLimit) {
        StringBuffer buffer = new StringBuffer();
        int index;
        for (index = 0; index < count; ++index) {
            buffer.append(TextLayout.formatId(tileId, index % period));
        }
        if (!wrapToLimit) {
            final int quotient = count / period;
            // Rounds count up to a whole number of periods. With count 6 and period 3 there is no
            // remainder, so total is 6 and nothing is padded.
            int total = ((count % period != 0) ? (quotient + 1) : quotient) * period;
            while (index < total) {
                buffer.append(TextLayout.formatId(tileId, index % period + period));
                ++index;
            }
        }
        else {
            // When limit is at most count, this loop adds nothing.
            while (index < limit) {
                buffer.append(TextLayout.formatId(tileId, index % period + period));
                ++index;
            }
        }
        return buffer.toString();
    }

    public static GameController getInstance() {
        if (GameController.instance == null) {
            GameController.instance = new GameController();
        }
        return GameController.instance;
    }

    /**
     * Picks a tile near (targetX, targetY) and asks PlayerData to interact with it. The player
     * moves there only when tryMoveTo returns true. The search for another tile runs only when
     * isBlocked reports true for the target. Both branches look for a tile where it reports
     * false.
     */
    public static void moveTowards(int targetX, int targetY, final boolean direct) {
        Bounds target = new Bounds(targetX, targetY);
        // A free target skips both searches and goes straight to tryMoveTo.
        if (Player.getInstance().isBlocked(target.x, target.y)) {
            boolean found;
            if (direct) {
                // Step back from the target towards the own position until a free tile is found
                Bounds origin = new Bounds(Blacklist.localPlayer.tileX, Blacklist.localPlayer.tileY);
                // stepX and stepY point from the target back towards the own tile. With the own
                // tile at (2,2) and the target at (5,3), both are -1 and steps is 3, the larger
                // axis distance.
                int stepX;
                if (target.x > origin.x) {
                    stepX = -1;
                }
                else if (target.x < origin.x) {
                    stepX = 1;
                }
                else {
                    stepX = 0;
                }
                int stepY;
                if (target.y > origin.y) {
                    stepY = -1;
                }
                else if (target.y < origin.y) {
                    stepY = 1;
                }
                else {
                    stepY = 0;
                }
                int steps;
                if (Math.abs(target.x - origin.x) > Math.abs(target.y - origin.y)) {
                    steps = Math.abs(target.x - origin.x);
                }
                else {
                    steps = Math.abs(target.y - origin.y);
                }
                // Step 0 tests the target itself, which already passed isBlocked, so the first
                // possible stop is one tile back. When the target is the own position, steps is 0,
                // the loop is skipped and the target is used as is.
                int step = 0;
                while (step < steps) {
                    int dx;
                    // Each axis offset is capped at that axis's distance, so the shorter axis
                    // stops once it reaches the own row or column. In the example, step 2 gives dx
                    // 2 and dy min(2,1) = 1, so the tile tested is (3,2).
                    if (Math.abs(step * stepX) > Math.abs(target.x - origin.x)) {
                        dx = Math.abs(target.x - origin.x);
                    }
                    else {
                        dx = Math.abs(step * stepX);
                    }
                    int dy;
                    if (Math.abs(step * stepY) > Math.abs(target.y - origin.y)) {
                        dy = Math.abs(target.y - origin.y);
                    }
                    else {
                        dy = Math.abs(step * stepY);
                    }
                    if (!Player.getInstance().isBlocked(target.x + dx * stepX, target.y + dy * stepY)) {
                        target = new Bounds(stepX * dx + target.x, target.y + stepY * dy);
                        break;
                    }
                    // When the last tested tile is blocked too, a label is shown for 1000 and the
                    // method returns without moving.
                    if (step == steps - 1) {
                        WindowManager.getInstance().createLabelAt("无法到达目标", 1000);
                        return;
                    }
                    ++step;
                }
            }
            else {
                // Look for a free tile among the eight neighbours of the target
                found = false;
                // Scans columns -1 to 1, with rows inside each column, and takes the first free
                // tile. The centre (0,0) is the target itself, which was already found blocked.
                // The outer loop checks found because the inner break leaves only the inner loop.
                for (int dx2 = -1; !found && dx2 <= 1; ++dx2) {
                    for (int dy2 = -1; dy2 <= 1; ++dy2) {
                        if (!Player.getInstance().isBlocked(target.x + dx2, target.y + dy2)) {
                            target.set(dx2 + target.x, dy2 + target.y);
                            found = true;
                            break;
                        }
                    }
                }
                // Unlike the direct branch, failure here returns with no label shown.
                if (!found) {
                    return;
                }
            }
        }
        // This is reached directly when isBlocked is false for the original target.
        if (PlayerData.getInstance().tryMoveTo(target.x, target.y, direct)) {
            Player.getInstance().moveTo(target.x, target.y);
        }
    }

    public static void saveServerAddress(final ServerInfo info) {
        // Builds "string0|string1|int2|0". These four parts match autoLogin, which needs at least
        // four parts and sends part 1.
        LoginInfo.serverAddress = new StringBuffer().append(info.getString(0)).append('|').append(info.getString(1)).append('|').append(info.getInt(2)).append('|').append(0).toString();
    }

    /**
     * Moves every element whose third Pair equals 1 to the front. Other elements keep their
     * relative order. Moving the element at index to 0 shifts everything before it up by one, so
     * the next element is still at index + 1 and none is skipped. The flagged elements end up in
     * reverse of their original order: [A, B1, C1] becomes [C1, B1, A]. Each element must hold at
     * least three Pairs.
     */
    public static void sortPriorityFirst(final Vector vector) {
        for (int size = vector.size(), index = 0; index < size; ++index) {
            final Pair[] pairs = (Pair[])vector.elementAt(index);
            if (pairs[2].intValue() == 1) {
                vector.removeElementAt(index);
                vector.insertElementAt(pairs, 0);
            }
        }
    }

    /**
     * Draws an L-shaped line. The vertical part starts at the facing edge of `to`, at its
     * horizontal centre, and runs to midY. The horizontal part then runs to the near side edge of
     * `from`, or to x 0 when both share posX. Example: from at (0,0) with size 40x20 and to at
     * (100,50) with width 30 give a line from (115,50) to (115,10), then to (40,10).
     */
    public static void drawConnector(final Graphics graphics, final Widget from, final Widget to) {
        if (from.isVisible()) {
            final int lineX = to.posX + to.width / 2;
            final int endX = (from.posX < to.posX) ? (from.posX + from.width) : ((from.posX > to.posX) ? ((int)from.posX) : 0);
            int startY;
            int midY;
            if (to.posY > from.posY) {
                startY = to.posY;
                if (to.posY - from.posY >= from.height / 2) {
                    midY = from.posY + from.height / 2;
                }
                else if (to.posY - from.posY < from.height) {
                    midY = from.posY + (to.posY - from.posY) / 2;
                }
                else {
                    midY = 0;
                }
            }
            else if (to.posY < from.posY) {
                startY = to.posY + to.height;
                if (from.posY - to.posY >= from.height / 2) {
                    midY = from.posY + from.height / 2;
                }
                else if (from.posY - to.posY < from.height) {
                    midY = from.posY + (from.posY - to.posY) / 2;
                }
                else {
                    midY = 0;
                }
            }
            else {
                // When both widgets share posY, both y values are 0, so both lines are drawn along
                // y 0.
                startY = (midY = 0);
            }
            graphics.setColor(Colors.connectorColor);
            graphics.drawLine(lineX, startY, lineX, midY);
            graphics.drawLine(lineX, midY, endX, midY);
        }
    }

    /**
     * Draws one dot per grid cell, each 2 pixels left of its cell's centre, using frame i+1 of
     * arrowIcon. The dot at index is drawn 4 pixels lower. The grid needs at least one cell, or
     * the width division throws.
     */
    public static void drawPageDots(final Graphics graphics, final Grid grid, final int index) {
        final int count = grid.getCellCount();
        final int cellWidth = grid.width / count;
        final int startX = grid.posX + cellWidth / 2 - 2;
        final int dotY = grid.posY + grid.height - GameController.arrowIcon.getHeight() / 2 - 2;
        for (int i = 0; i < count; ++i) {
            if (index == i) {
                GameController.arrowIcon.draw(graphics, startX + i * cellWidth, dotY + 4, i + 1, 0);
            }
            else {
                GameController.arrowIcon.draw(graphics, startX + i * cellWidth, dotY, i + 1, 0);
            }
        }
    }

    /**
     * Builds the list of possible receivers from the item's flag bits: 4 adds the local player, 16
     * lets ItemPicker.collect add entries, and 8 adds every pet. Flag 2048 wins over the rest and
     * opens window 352 for the item id. If the local player is the only receiver, packet 1009 is
     * sent at once with no choice offered. An empty list does nothing.
     */
    public static void showLootResult(final Item item) {
        final Vector vector = new Vector();
        if (item.hasFlag(4)) {
            vector.addElement(Blacklist.localPlayer);
        }
        if (item.hasFlag(16)) {
            ItemPicker.collect(vector);
        }
        if (item.hasFlag(8)) {
            for (int i = 0; i < Blacklist.pets.size(); ++i) {
                vector.addElement(Blacklist.pets.elementAt(i));
            }
        }
        if (item.hasFlag(2048)) {
            final WindowManager instance = WindowManager.getInstance();
            final int targetId = item.id;
            ((NetworkPanel)instance.getOrCreateWindow(352)).showTarget(targetId);
        }
        else if (vector.size() == 1 && Blacklist.localPlayer == vector.firstElement()) {
            PacketBuilder.sendShortTwoInts(1009, (short)4, item.id, Blacklist.localPlayer.getId());
        }
        else if (vector.size() > 0) {
            WindowManager.getInstance().createList(vector, null, item.id, true, false, null);
        }
    }

    /**
     * HP must be strictly greater than the HP cost, but MP may equal the MP cost. With HP 50 and a
     * cost of 50, the skill fails. On success, packet 1031 carries the skill's level, and the
     * canvas is set to waiting.
     */
    public static void useSkill(final Skill skill) {
        if (PlayerData.getInstance().getHp() <= skill.getEffectValue(Skill.HP_COST)) {
            WindowManager.getInstance().createLabel("使用技能失败*2(生命不足)");
        }
        else if (PlayerData.getInstance().getMp() < skill.getEffectValue(Skill.MP_COST)) {
            WindowManager.getInstance().createLabel("使用技能失败*2(法力不足)");
        }
        else {
            PacketBuilder.sendFiveRefs(1031, new IntValue(0), new IntValue(0), new ShortValue((short)2), new IntValue(skill.getLevel()), new ByteValue((byte)0));
            GameCanvas.setWaiting(true, false);
        }
    }

    /**
     * Resets the reconnect flag, sets the platform to the override or to Dispatcher's
     * saved-account choice, sets loginStep to 1 and zeroes SessionState. Only when flag is true is
     * packet 1077 built with the account and password and sent. A connection worker is started
     * afterwards only if none exists. The canvas is refreshed and set to waiting in either case.
     */
    public static void startLogin(final boolean flag, final String platformOverride, final String account, final String password) {
        final Dispatcher instance = Dispatcher.getInstance();
        Dispatcher.reconnecting = false;
        String platform;
        if (platformOverride != null) {
            platform = platformOverride;
        }
        else {
            platform = Dispatcher.platformName(Dispatcher.useSavedAccount);
        }
        Connection.instance.platform = platform;
        Dispatcher.loginStep = 1;
        SessionState.mode = 0;
        SessionState.phase = 0;
        if (flag) {
            final OutPacket outPacket = new OutPacket();
            outPacket.begin(1077);
            outPacket.writeShort(1406);
            outPacket.writeByte(53);
            outPacket.writeByte(0);
            outPacket.writeString(account);
            outPacket.writeString(password);
            outPacket.writeShort(Colors.clientCode);
            outPacket.writeByte(0);
            Connection.send(outPacket.toBytes());
            if (Connection.instance.worker == null) {
                Connection.instance.start();
            }
        }
        GameCanvas.refresh();
        GameCanvas.setWaiting(false, true);
    }

    /**
     * Unlike startLogin, this closes and clears the connection first, sets loginStep back to 0 and
     * always starts the connection. Packet 5005 carries the canvas's loginName and an empty
     * string.
     */
    public static void restartSession() {
        final Dispatcher instance = Dispatcher.getInstance();
        Connection.instance.close();
        Connection.instance.clear();
        Dispatcher.loginStep = 0;
        Dispatcher.reconnecting = false;
        Connection.instance.platform = Dispatcher.platformName(Dispatcher.useSavedAccount);
        SessionState.mode = 0;
        SessionState.phase = 0;
        final OutPacket outPacket = new OutPacket();
        outPacket.begin(5005);
        outPacket.writeByte(2);
        outPacket.writeShort(Colors.clientCode);
        outPacket.writeByte(53);
        outPacket.writeShort(1406);
        outPacket.writeString(GameCanvas.getInstance().loginName);
        outPacket.writeString("");
        Connection.send(outPacket.toBytes());
        Connection.instance.start();
        GameCanvas.refresh();
    }

    /**
     * Needs a stored account that is not empty and a stored server string that splits into at
     * least four '|' parts. Otherwise Dispatcher.start is called with a message and nothing is
     * sent.
     */
    public static void autoLogin() {
        final String read = Storage.load("KEY_ACCOUNT");
        LoginInfo.serverAddress = Storage.load("KEY_LOGIN_SERVER");
        if (read == null || read.length() <= 0 || LoginInfo.serverAddress == null) {
            Dispatcher.start("未保存账号密码或未登录游戏");
            return;
        }
        LoginInfo.serverParts = PaintUtil.split(LoginInfo.serverAddress, "|");
        if (LoginInfo.serverParts.length < 4) {
            Dispatcher.start("未登录过账号服务器");
            return;
        }
        // The stored account is read as two '|' separated parts. A string that splits into fewer
        // than two parts fails at split[1].
        final String[] split = PaintUtil.split(read, "|");
        final OutPacket outPacket = new OutPacket();
        outPacket.begin(1051);
        outPacket.writeString(split[0].toString());
        outPacket.writeString(split[1].toString());
        outPacket.writeString(LoginInfo.serverParts[1]);
        outPacket.writeInt(1);
        if (Dispatcher.useSavedAccount) {
            outPacket.writeByte(1);
        }
        else {
            outPacket.writeByte(0);
        }
        // The credentials are stored in LoginInfo before the packet is sent.
        LoginInfo.remember(split[0].toString(), split[1].toString(), 1, 1);
        Connection.send(outPacket.toBytes());
        GameCanvas.refresh();
        GameCanvas.setWaiting(false, true);
    }

    /**
     * Draws the box, then a border only when both border drawables load. inset is the height of
     * 5580003, or 5 when it is missing. Corner pieces go at the top-right (argument 3) and
     * bottom-left (argument 0), and another piece sits at the bottom-right, pushed out by 8 and 4
     * pixels. Any missing drawable is skipped.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        Drawing.drawBox(graphics, x, y, w, h);
        final Drawable drawable = Drawing.getDrawable(5580003);
        final Drawable drawable2 = Drawing.getDrawable(5580002);
        if (drawable != null && drawable2 != null) {
            Drawing.drawBorder(graphics, drawable2, drawable, x, y, w, h);
        }
        final Drawable drawable3 = Drawing.getDrawable(5580003);
        int inset;
        if (drawable3 != null) {
            inset = drawable3.getHeight();
        }
        else {
            inset = 5;
        }
        final Drawable drawable4 = Drawing.getDrawable(5580006);
        final Drawable drawable5 = Drawing.getDrawable(5580005);
        if (drawable4 != null) {
            drawable4.draw(graphics, x + w - inset - drawable4.getWidth() + 1, y + inset - 1, 3);
            drawable4.draw(graphics, x + inset - 1, y + h - inset - drawable4.getHeight() + 1, 0);
        }
        if (drawable5 != null) {
            drawable5.draw(graphics, x + w - drawable5.getWidth() + 8, y + h - drawable5.getHeight() + 4);
        }
    }

    /**
     * x and y are the two numbers shown as "x/y", and w and h are where the NumberItem is placed.
     * drawCounter(g, 3, 10, 50, 60) shows "3/10" at (50,60). A new NumberItem is made on every
     * call.
     */
    public final void drawCounter(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final NumberItem numberItem = new NumberItem(26, 8, 5560710);
        numberItem.moveTo(w, h);
        this.textBuilder.setLength(0);
        this.textBuilder.append(x);
        this.textBuilder.append('/');
        this.textBuilder.append(y);
        numberItem.setText(this.textBuilder.toString());
        numberItem.paint(graphics, -1, -1);
    }

    /**
     * Draws the name at x and, 120 pixels right of it, the level number with a one-character
     * suffix.
     */
    public final void drawLevelRow(final Graphics graphics, final int x, final int y, final LevelInfo levelInfo) {
        PaintUtil.drawText(graphics, levelInfo.getName(), x, y, Colors.palette[9]);
        this.textBuilder.setLength(0);
        this.textBuilder.append(levelInfo.getLevel());
        this.textBuilder.append("\u7ea7");
        PaintUtil.drawText(graphics, this.textBuilder.toString(), x + 120, y, Colors.palette[9]);
    }

    /**
     * Returns before drawing anything when playerStats is null. Otherwise the loop draws six empty
     * bars first. Then each row r from 0 to 5 overlays two stats. Stat 48+2r uses barLeftCap and
     * barFillBody plus a marker at the fill's end. Stat 47+2r is drawn after it with barRightCap
     * and barFillEnd and no marker, so it covers the first where they overlap.
     */
    public final void drawStatsPanel(final Graphics graphics, final int x, int y, final PlayerStats playerStats) {
        final int width = this.barIconLeft.getWidth();
        final int height = this.barBackground.getHeight();
        final int barX = this.labelWidth + x + 2;
        int backY = (Colors.lineHeight - height) / 2 + y;
        final int markerY = (Colors.lineHeight - this.valueMarker.getHeight()) / 2 + y;
        if (playerStats == null) {
            return;
        }
        int labelY = y;
        for (int i = 0; i < slotCount; ++i) {
            PaintUtil.drawText(graphics, Colors.statNames[i], x, labelY, Colors.palette[9]);
            this.barIconLeft.draw(graphics, barX, backY, 0);
            this.barBackground.drawStretched(barX + width, backY, barWidth, graphics);
            this.barIconLeft.draw(graphics, barX + width + barWidth, backY, 2);
            backY += Colors.lineHeight;
            labelY += Colors.lineHeight;
        }
        // Same y as the first bar drawn by the loop. Each later row adds one lineHeight.
        final int row1Y = (Colors.lineHeight - height) / 2 + y;
        final int stat = playerStats.getStat((byte)48);
        // A stat of 20000 is cut to 15000 before scaling, which gives the full bar. The icon width
        // is taken from the fill width because the fill starts after the cap.
        final int clamp = PaintUtil.interpolate(barWidth, barMaxValue, (stat > barMaxValue) ? barMaxValue : stat);
        this.barLeftCap.draw(graphics, barX, row1Y, 0);
        this.barFillBody.drawStretched(barX + width, row1Y, clamp - width, graphics);
        this.valueMarker.draw(graphics, clamp + barX, markerY);
        final int stat2 = playerStats.getStat((byte)47);
        final int clamp2 = PaintUtil.interpolate(barWidth, barMaxValue, (stat2 > barMaxValue) ? barMaxValue : stat2);
        this.barRightCap.draw(graphics, barX, row1Y, 0);
        this.barFillEnd.drawStretched(barX + width, row1Y, clamp2 - width, graphics);
        final int row2Y = row1Y + Colors.lineHeight;
        final int marker2Y = Colors.lineHeight + markerY;
        final int stat3 = playerStats.getStat((byte)50);
        final int clamp3 = PaintUtil.interpolate(barWidth, barMaxValue, (stat3 > barMaxValue) ? barMaxValue : stat3);
        this.barLeftCap.draw(graphics, barX, row2Y, 0);
        this.barFillBody.drawStretched(barX + width, row2Y, clamp3 - width, graphics);
        this.valueMarker.draw(graphics, clamp3 + barX, marker2Y);
        final int stat4 = playerStats.getStat((byte)49);
        final int clamp4 = PaintUtil.interpolate(barWidth, barMaxValue, (stat4 > barMaxValue) ? barMaxValue : stat4);
        this.barRightCap.draw(graphics, barX, row2Y, 0);
        this.barFillEnd.drawStretched(barX + width, row2Y, clamp4 - width, graphics);
        final int row3Y = row2Y + Colors.lineHeight;
        final int marker3Y = marker2Y + Colors.lineHeight;
        final int stat5 = playerStats.getStat((byte)52);
        final int clamp5 = PaintUtil.interpolate(barWidth, barMaxValue, (stat5 > barMaxValue) ? barMaxValue : stat5);
        this.barLeftCap.draw(graphics, barX, row3Y, 0);
        this.barFillBody.drawStretched(barX + width, row3Y, clamp5 - width, graphics);
        this.valueMarker.draw(graphics, clamp5 + barX, marker3Y);
        final int stat6 = playerStats.getStat((byte)51);
        final int clamp6 = PaintUtil.interpolate(barWidth, barMaxValue, (stat6 > barMaxValue) ? barMaxValue : stat6);
        this.barRightCap.draw(graphics, barX, row3Y, 0);
        this.barFillEnd.drawStretched(barX + width, row3Y, clamp6 - width, graphics);
        final int row4Y = row3Y + Colors.lineHeight;
        final int marker4Y = marker3Y + Colors.lineHeight;
        final int stat7 = playerStats.getStat((byte)54);
        final int clamp7 = PaintUtil.interpolate(barWidth, barMaxValue, (stat7 > barMaxValue) ? barMaxValue : stat7);
        this.barLeftCap.draw(graphics, barX, row4Y, 0);
        this.barFillBody.drawStretched(barX + width, row4Y, clamp7 - width, graphics);
        this.valueMarker.draw(graphics, clamp7 + barX, marker4Y);
        final int stat8 = playerStats.getStat((byte)53);
        final int clamp8 = PaintUtil.interpolate(barWidth, barMaxValue, (stat8 > barMaxValue) ? barMaxValue : stat8);
        this.barRightCap.draw(graphics, barX, row4Y, 0);
        this.barFillEnd.drawStretched(barX + width, row4Y, clamp8 - width, graphics);
        final int row5Y = row4Y + Colors.lineHeight;
        final int marker5Y = marker4Y + Colors.lineHeight;
        final int stat9 = playerStats.getStat((byte)56);
        final int clamp9 = PaintUtil.interpolate(barWidth, barMaxValue, (stat9 > barMaxValue) ? barMaxValue : stat9);
        this.barLeftCap.draw(graphics, barX, row5Y, 0);
        this.barFillBody.drawStretched(barX + width, row5Y, clamp9 - width, graphics);
        this.valueMarker.draw(graphics, clamp9 + barX, marker5Y);
        final int stat10 = playerStats.getStat((byte)55);
        final int clamp10 = PaintUtil.interpolate(barWidth, barMaxValue, (stat10 > barMaxValue) ? barMaxValue : stat10);
        this.barRightCap.draw(graphics, barX, row5Y, 0);
        this.barFillEnd.drawStretched(barX + width, row5Y, clamp10 - width, graphics);
        final int row6Y = row5Y + Colors.lineHeight;
        final int marker6Y = marker5Y + Colors.lineHeight;
        final int stat11 = playerStats.getStat((byte)58);
        final int clamp11 = PaintUtil.interpolate(barWidth, barMaxValue, (stat11 > barMaxValue) ? barMaxValue : stat11);
        this.barLeftCap.draw(graphics, barX, row6Y, 0);
        this.barFillBody.drawStretched(barX + width, row6Y, clamp11 - width, graphics);
        this.valueMarker.draw(graphics, clamp11 + barX, marker6Y);
        final int stat12 = playerStats.getStat((byte)57);
        final int clamp12 = PaintUtil.interpolate(barWidth, barMaxValue, (stat12 > barMaxValue) ? barMaxValue : stat12);
        this.barRightCap.draw(graphics, barX, row6Y, 0);
        this.barFillEnd.drawStretched(barX + width, row6Y, clamp12 - width, graphics);
    }

    /**
     * Draws nothing when remaining is greater than total. The 100-pixel panel is centred
     * horizontally at one eighth of the screen height. The fill shows total - remaining out of
     * total, so total 10 with remaining 4 shows 6 of 10. The fill is skipped when total is 0 or
     * less.
     */
    public final void drawProgressPanel(final Graphics graphics, final String cachedText, final int remaining, final int total) {
        if (remaining <= total) {
            final int panelX = GameCanvas.screenWidth - 100 >> 1;
            final int screenHeight = GameCanvas.screenHeight;
            Drawing.drawNinePatch(graphics, 320000, 330000, 340000, panelX, screenHeight / 8, 100, Colors.lineHeight + 12);
            if (total > 0) {
                PaintUtil.drawProgressFill(graphics, panelX + 9, screenHeight / 8 + 6, 80, Colors.lineHeight, total - remaining, total, 16056167, Colors.palette[10]);
            }
            // Re-center only when the text instance changes
            if (this.cachedText != cachedText || this.cachedTextX <= 0) {
                this.cachedText = cachedText;
                this.cachedTextX = GameCanvas.screenWidth - Colors.font.stringWidth(cachedText) >> 1;
            }
            PaintUtil.drawText(graphics, cachedText, this.cachedTextX, screenHeight / 8 + 6, Colors.font, Colors.palette[9], 0);
        }
    }

    /**
     * gaugeWidth stays 0 until resetGauge sets it to 120, since neither the field nor the
     * constructor sets it. Both gauges draw their background from the Right sprites and differ
     * only in the fill sprites.
     */
    public final void drawDimBar(final Graphics graphics, final int value, final int max, final int x, final int y) {
        final int fillWidth = PaintUtil.interpolate(this.gaugeWidth, max, value);
        PaintUtil.drawSegment(graphics, this.dimBarRight, this.normalBarRight, x, y, this.gaugeWidth);
        PaintUtil.drawSegmentFill(graphics, this.dimBarLeft, this.normalBarLeft, x, y, fillWidth, this.gaugeWidth);
    }

    /**
     * Same layout and width as drawDimBar. Only the Mid sprites used for the fill differ.
     */
    public final void drawNormalBar(final Graphics graphics, final int value, final int max, final int x, final int y) {
        final int fillWidth = PaintUtil.interpolate(this.gaugeWidth, max, value);
        PaintUtil.drawSegment(graphics, this.dimBarRight, this.normalBarRight, x, y, this.gaugeWidth);
        PaintUtil.drawSegmentFill(graphics, this.dimBarMid, this.normalBarMid, x, y, fillWidth, this.gaugeWidth);
    }

    /**
     * Must run before either gauge is drawn. Calling it again just sets the same 120.
     */
    public final void resetGauge() {
        this.gaugeWidth = 120;
    }
}
