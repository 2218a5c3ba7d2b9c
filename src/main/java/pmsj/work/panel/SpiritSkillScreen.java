/*
 * Shows a spirit skill list taken from Blacklist.entries beside a center panel ringed by five
 * element slots, each with a fill gauge driven by a pair of player stats. init places the slots
 * around the center panel, picks the highlighted slot from stat 74 and calls refresh, which
 * rebuilds the skill grid. Selecting a skill stores its effect value 1 as selectedId and fills
 * infoText. Activating it opens a command menu whose choice, handled in onMenuSelect, sends packet
 * 1071 or opens a window filled by describeSkill. paintChildren draws, in order, the center
 * animations, the widgets, the gauges, the attribute icons, a one-shot overlay started by reply
 * type 4, and the highlight.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.graphics.Drawable;
import engine.graphics.Drawing;
import engine.graphics.Icon;
import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerData;
import pmsj.work.items.TargetSkill;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * Everything here is indexed by slot position. slotOffsets, slotEventIds, elementIcons,
 * elementAnims, attributeIcons, Colors.elementNames and the stat pair at index*2+64 / index*2+65
 * must all keep the same order.
 */
public final class SpiritSkillScreen extends Screen {
    private Grid skillList;
    private ItemSlot centerPanel;
    private TextPanel infoText;
    private ItemSlot highlightedSlot;
    private Sprite[] attributeIcons;
    private Sprite[] elementIcons;
    private Drawable[] elementAnims;
    /**
     * Effect value 1 of the last selected skill. A value of 0 blocks the use command and makes
     * describeSkill return an empty string; it is not reset when a later selection fails.
     */
    private int selectedId;
    private PlayerData playerStats;
    /**
     * Stat 60, read once in init. It indexes Colors.elementNames in showSkillDetails, and the
     * values 2 and 3 pick the extra center animation in paintChildren.
     */
    private int spiritElement;
    private Icon effectOverlay;
    private final int skillListEventId = 331001;
    private final int slotEventTop = 331003;
    private final int slotEventLeft = 331004;
    private final int slotEventRight = 331005;
    private final int slotEventLowerLeft = 331006;
    private final int slotEventLowerRight = 331007;
    private final int panelEventId = 331008;
    private final int infoPanelEventId = 331009;
    private final byte stateOne = 1;
    private final byte stateTwo = 2;
    private final byte stateThree = 3;
    /**
     * These icons are loaded by field initializers, which run before the constructor body.
     */
    private Icon baseAnim = Icon.load(5860000, false);
    private Icon secondTypeAnim = Icon.load(5860001, false);
    private Icon thirdTypeAnim = Icon.load(5860002, false);
    private Icon highlightAnim = Icon.load(5860004, false);
    private Icon frameAnim = Icon.load(5860003, false);
    private Drawable goldAnim;
    private Drawable woodAnim;
    private Drawable waterAnim;
    private Drawable fireAnim;
    private Drawable earthAnim;
    /**
     * Offsets are measured from the center panel's midpoint to the top-left corner of each
     * 21-pixel gauge drawn in paintChildren.
     */
    private int[][] slotOffsets = new int[][] {
            {-11, -64}, {21, 32}, {40, -29}, {-41, 32}, {-61, -28}
    };
    /**
     * This is array order, not ascending event id order: position 1 holds 331007 and position 4
     * holds 331004. The array position, not the event id, selects the offset, element icon,
     * animation and stat pair.
     */
    private int[] slotEventIds = new int[] {
            331003, 331007, 331005, 331006, 331004
    };
    private final int slotSize = 21;

    public SpiritSkillScreen() {
        // init centers every slot using goldAnim's width and height, so this drawable must be
        // ready before init.
        goldAnim = Drawing.getDrawable(5860020);
        woodAnim = Drawing.getDrawable(5860017);
        waterAnim = Drawing.getDrawable(5860016);
        fireAnim = Drawing.getDrawable(5860019);
        earthAnim = Drawing.getDrawable(5860018);
        playerStats = PlayerData.getInstance();
    }

    @Override
    protected final void init() {
        this.setTitle(this.playerStats.getString((byte) 53));
        this.spiritElement = this.playerStats.getStat((byte) 60);
        this.skillList = (Grid) this.findWidget(331001);
        // Gauge i is drawn with elementAnims[i], so this order must follow slotEventIds.
        this.elementAnims = new Drawable[] {
                this.goldAnim, this.woodAnim, this.waterAnim, this.fireAnim, this.earthAnim
        };
        this.elementIcons = new Sprite[] {
                new Sprite(5860015),
                new Sprite(5860012),
                new Sprite(5860011),
                new Sprite(5860013),
                new Sprite(5860014)
        };
        this.attributeIcons = new Sprite[] {
                new Sprite(5861718, 0), new Sprite(5861718, 1),
                new Sprite(5861718, 2), new Sprite(5861718, 3),
                new Sprite(5861718, 4)
        };
        this.centerPanel = (ItemSlot) this.findWidget(331008);
        this.centerPanel.addFlags(8);
        this.infoText = (TextPanel) this.findWidget(331009);
        this.infoText.startScroll();

        ItemSlot slot;
        for (byte i = 0; i < this.slotOffsets.length; ++i) {
            slot = (ItemSlot) this.findWidget(this.slotEventIds[i]);
            // A slot is centered on its gauge: posX = midX + dx - (slot.width - animWidth) / 2.
            // With midX 120, dx -11, slot width 25 and anim width 21, that gives 120 - 11 - 2 =
            // 107.
            slot.posX = (short) (this.centerPanel.getMidX() + this.slotOffsets[i][0]
                    - (slot.width - this.goldAnim.getWidth()) / 2);
            slot.posY = (short) (this.centerPanel.getMidY() + this.slotOffsets[i][1]
                    - (slot.height - this.goldAnim.getHeight()) / 2);
            slot.setIconWithDefault(this.elementIcons[i]);
        }

        // Stat 74 in the range 1 to 5 picks slotEventIds[stat - 1]; 0 or less looks up widget id
        // 0. paintChildren draws the highlight only when this result is not null.
        this.highlightedSlot = (ItemSlot) this.findWidget(this.playerStats.getStat((byte) 74) <= 0 ? 0
                : this.slotEventIds[this.playerStats.getStat((byte) 74) - 1]);
        this.refresh();
    }

    @Override
    protected final void onChildSelected(Widget widget) {
        // Each selection first clears the popup, the info text and the center panel state.
        this.showPopupDefault((String[]) null);
        this.showSkillDetails((TargetSkill) null);
        this.centerPanel.resetState();
        TargetSkill skill;
        int eventId;
        int index;
        switch (widget.index) {
            case 331001:
                index = this.skillList.getCursorIndex();
                // A missing or empty list, or a cursor past its end, resets the panel and returns
                // without details.
                if (Blacklist.entries == null || Blacklist.entries.size() <= 0
                        || index >= Blacklist.entries.size()) {
                    this.centerPanel.resetState();
                    return;
                }

                skill = (TargetSkill) Blacklist.entries.get(index);
                if (skill != null) {
                    // The center icon is a frame of one sheet chosen by effect value 2 minus 1,
                    // and it is set only when selectedId is nonzero.
                    this.selectedId = skill.getEffectValue(1);
                    if (this.selectedId != 0) {
                        this.centerPanel.setIconWithDefault(
                                new Sprite(5861515, skill.getEffectValue(2) - 1));
                    }

                    this.showSkillDetails(skill);
                }
                break;
            case 331003:
            case 331004:
            case 331005:
            case 331006:
            case 331007:
                // Finds the array position of the clicked slot id. The popup then shows that
                // element's name and its stats at index*2+64 and index*2+65 joined by a slash, so
                // position 2 reads stats 68 and 69.
                eventId = widget.index;
                index = 0;

                String text;
                while (true) {
                    if (index < this.slotEventIds.length) {
                        if (this.slotEventIds[index] != eventId) {
                            ++index;
                            continue;
                        }

                        text = Colors.elementNames[index]
                                + this.playerStats.getStat((byte) (index * 2 + 64))
                                + "/"
                                + this.playerStats.getStat((byte) (index * 2 + 65));
                        break;
                    }

                    text = null;
                    break;
                }

                this.showPopupDefault(new String[] {text});
        }

    }

    @Override
    public final boolean onMenuSelect(String command) {
        // Every command needs the cursor on an existing entry; otherwise nothing happens and true
        // is still returned.
        if (Blacklist.entries != null
                && Blacklist.entries.size() > this.skillList.getCursorIndex()) {
            TargetSkill skill = (TargetSkill) Blacklist.entries
                    .get(this.skillList.getCursorIndex());
            if (command.equals("\u67e5\u770b")) {
                // A skill without extraName asks the server with 1071 byte 3. A skill with
                // extraName opens window 9, named with the text from describeSkill.
                if (skill.extraName == null) {
                    PacketBuilder.sendByteAndInt(1071, (byte) 3, this.selectedId);
                } else {
                    WindowManager.getInstance().getOrCreateWindow(9);
                    WindowManager.getInstance().setName(this.describeSkill());
                }
            } else if (command.equals("\u4f7f\u7528")) {
                if (this.selectedId == 0) {
                    return true;
                }

                // A FLAG_6 skill needs a second choice: a list of element names that leaves out
                // the player's own (stat 74 minus 1), so stat 3 leaves out index 2. Stat 74 of 0
                // or less shows no list. Any other skill is used at once with a trailing byte 0.
                if (skill.getEffectValue(2) == TargetSkill.FLAG_6) {
                    Vector choices = new Vector();
                    int ownElement = this.playerStats.getStat((byte) 74);
                    if (ownElement > 0) {
                        // offer every element except the player's own
                        for (int i = 0; i < Colors.elementNames.length; ++i) {
                            if (ownElement - 1 != i) {
                                choices.addElement(Colors.elementNames[i]);
                            }
                        }

                        WindowManager.getInstance().showList(choices, this);
                    }
                } else {
                    PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 0);
                }
            } else if (command.equals("\u91d1")) {
                // The five element commands each send 1071 byte 2 with selectedId and a trailing
                // byte from 1 to 5, in the order they are checked here.
                PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 1);
            } else if (command.equals("\u6728")) {
                PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 2);
            } else if (command.equals("\u6c34")) {
                PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 3);
            } else if (command.equals("\u706b")) {
                PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 4);
            } else if (command.equals("\u571f")) {
                PacketBuilder.sendByteIntByte(1071, (byte) 2, this.selectedId, (byte) 5);
            }
        }

        return true;
    }

    @Override
    public final void refresh() {
        // Cells are rebuilt from index 0, so a grid position equals the entry index that
        // onChildSelected, onMenuSelect and onChildAttached read back through the cursor.
        this.skillList.clearCells();
        if (Blacklist.entries != null) {
            for (int i = 0; i < Blacklist.entries.size(); ++i) {
                TargetSkill skill = (TargetSkill) Blacklist.entries.get(i);
                ItemSlot slot = new ItemSlot("", 0, 0);
                // Each cell icon is loaded from the skill's effect value 4.
                Sprite icon = PaintUtil.loadSprite(skill.getEffectValue(4));
                // Entries whose effect value 0 is 0 are drawn dimmed. onChildAttached offers only the
                // view command for these same entries.
                if (skill.getEffectValue(0) == 0) {
                    icon.dim();
                }

                slot.setIconWithDefault(icon);
                this.skillList.setCell(slot, i);
            }
        }

    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        // Every other reply type is ignored.
        switch (packet.getByte(0)) {
            case 4:
                // Reply type 4 restarts the overlay animation. paintChildren drops it once it
                // reports done.
                this.effectOverlay = Icon.load(5860005, false);
            default:
        }
    }

    @Override
    protected final void onChildAttached(Widget widget) {
        int index = this.skillList.getCursorIndex();
        // Uses the same range checks as onChildSelected. Only the skill grid opens a menu here;
        // the slots and the center panel open nothing.
        if (Blacklist.entries != null && Blacklist.entries.size() > 0 && index < Blacklist.entries.size()) {
            TargetSkill skill = (TargetSkill) Blacklist.entries.get(index);
            if (skill != null) {
                if (widget.index == 331001) {
                    if (skill.getEffectValue(0) == 0) {
                        WindowManager.getInstance()
                                .showStrings(new String[] {"\u67e5\u770b"}, this);
                    } else {
                        // The use command comes first, and onMenuSelect matches both commands by
                        // their text.
                        String[] options = new String[] {"\u4f7f\u7528", "\u67e5\u770b"};
                        WindowManager.getInstance().showStrings(options, this);
                    }
                }

            }
        }
    }

    @Override
    public final void paintChildren(Graphics graphics, int x, int y) {
        // Base and frame are drawn before super.paintChildren so the widgets cover them;
        // everything after that call is drawn over the widgets.
        this.baseAnim.draw(this.centerPanel.getMidX(), this.centerPanel.getMidY(), graphics);
        this.frameAnim.draw(this.centerPanel.getMidX(), this.centerPanel.getMidY(), graphics);
        super.paintChildren(graphics, x, y);

        int fill;
        for (byte i = 0; i < this.slotOffsets.length; ++i) {
            // gauge height follows the stat pair shown as current/max
            fill = PaintUtil.interpolate(21,
                    this.playerStats.getStat((byte) (i * 2 + 65)),
                    this.playerStats.getStat((byte) (i * 2 + 64)));
            Drawable anim = this.elementAnims[i];
            int drawX = this.centerPanel.getMidX() + this.slotOffsets[i][0];
            // Only the bottom fill rows of the 21-pixel animation are copied, placed 21 - fill
            // below the gauge's top so it grows upward; fill 7 copies source rows 14 to 20 at
            // offset 14.
            anim.draw(graphics, 0, 21 - fill, 21, fill, 0, drawX,
                    this.centerPanel.getMidY() + this.slotOffsets[i][1] + 21 - fill);
        }

        // Any value other than 2 or 3 draws no extra center animation.
        if (2 == this.spiritElement) {
            this.secondTypeAnim.draw(this.centerPanel.getMidX(), this.centerPanel.getMidY(),
                    graphics);
        } else if (3 == this.spiritElement) {
            this.thirdTypeAnim.draw(this.centerPanel.getMidX(), this.centerPanel.getMidY(),
                    graphics);
        }

        ItemSlot slot = (ItemSlot) this.findWidget(this.slotEventIds[0]);
        // Each attribute icon sits beside its own slot: above slot 0, below-right of slot 1, right
        // of slot 2, below-left of slot 3 and left of slot 4, with gaps of 5 or 3 pixels.
        this.attributeIcons[0].draw(graphics,
                slot.posX + (slot.width - this.attributeIcons[0].getWidth()) / 2,
                slot.posY - this.attributeIcons[0].getHeight() - 5);
        slot = (ItemSlot) this.findWidget(this.slotEventIds[1]);
        this.attributeIcons[1].draw(graphics, slot.posX + slot.width, slot.posY + slot.height - 3);
        slot = (ItemSlot) this.findWidget(this.slotEventIds[2]);
        this.attributeIcons[2].draw(graphics, slot.posX + slot.width + 5,
                slot.posY + (slot.height - this.attributeIcons[0].getHeight()) / 2);
        slot = (ItemSlot) this.findWidget(this.slotEventIds[3]);
        this.attributeIcons[3].draw(graphics, slot.posX - this.attributeIcons[3].getWidth() - 5,
                slot.posY + slot.height - 3);
        slot = (ItemSlot) this.findWidget(this.slotEventIds[4]);
        this.attributeIcons[4].draw(graphics, slot.posX - this.attributeIcons[3].getWidth() - 5,
                slot.posY + (slot.height - this.attributeIcons[0].getHeight()) / 2);
        if (null != this.effectOverlay) {
            if (this.effectOverlay.isFinished()) {
                this.effectOverlay = null;
            } else {
                this.effectOverlay.draw(this.centerPanel.getMidX(), this.centerPanel.getMidY(),
                        graphics);
            }
        }

        if (this.highlightedSlot != null) {
            // Drawn last, so the highlight lies over the gauges, icons and overlay.
            this.highlightAnim.draw(this.highlightedSlot.getMidX(),
                    this.highlightedSlot.getMidY(), graphics);
        }

    }

    private void showSkillDetails(TargetSkill skill) {
        // The text is cleared on every call, so onChildSelected passes null to empty it.
        this.infoText.reset();
        if (skill != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("*9\u7075\u9636\uff1a");
            buffer.append(Colors.elementNames[this.spiritElement]);
            this.infoText.addLine(buffer.toString());
            buffer.setLength(0);
            buffer.append("\u6280\u80fd");
            buffer.append("\uff1a");
            buffer.append(skill.describeEffect(3));
            this.infoText.insertFirst(buffer.toString());
            // A FLAG_6 skill lists three costs from effect value 5: one and a half times, half,
            // and the base. Integer division rounds down, so 10 gives 15, 5 and 10, and 5 gives 7,
            // 2 and 5. Other skills show the base value alone.
            if (TargetSkill.FLAG_6 == skill.getEffectValue(2)) {
                int cost = skill.getEffectValue(5);
                buffer.setLength(0);
                buffer.append("*9\u4f7f\u7528\u65f6\uff0c\u9700\u8981\u6d88\u8017\u7684\u526f\u7075\u529b\uff1a\u76f8\u514b\u6d88\u8017")
                        .append(cost * 3 / 2);
                buffer.append("\u70b9\uff0c\u76f8\u751f\u6d88\u8017").append(cost / 2);
                buffer.append("\u70b9\uff0c\u5176\u4f59\u6d88\u8017").append(cost);
                buffer.append("\u70b9\u3002");
                this.infoText.addLine(buffer.toString());
            } else {
                buffer.setLength(0);
                buffer.append("*9\u4f7f\u7528\u65f6\uff0c\u9700\u8981\u6d88\u8017")
                        .append(skill.getEffectValue(5));
                buffer.append("\u70b9\u4e3b\u7075\u529b");
                this.infoText.addLine(buffer.toString());
            }
        }

    }

    public final String describeSkill() {
        // With a selection, the skill is looked up by selectedId, and each section is started with
        // a '_' separator.
        if (this.selectedId == 0)
            return "";
        TargetSkill skill = Blacklist.findSpiritSkill(this.selectedId);
        StringBuffer buffer = new StringBuffer();
        // An effect value 4 of 0 adds no formatted prefix.
        if (skill.getEffectValue(4) != 0) {
            buffer.append(
                    TextLayout.formatPosition(0, skill.getEffectValue(4), 0, 0));
            buffer.append(' ');
        }

        buffer.append(skill.describeEffect(3));
        if (skill.getEffectValue(6) > 0) {
            buffer.append('_');
            buffer.append("\u7b49\u7ea7");
            buffer.append("\uff1a");
            buffer.append(skill.getEffectValue(6));
        }

        String requirement = skill.describeEffect(8);
        // The requirement section needs effect value 7 equal to 1 and non-empty text from
        // describeEffect(8).
        if (1 == skill.getEffectValue(7) && requirement.length() > 0) {
            buffer.append('_');
            buffer.append("\u5347\u7ea7");
            buffer.append("\u6761\u4ef6\uff1a");
            buffer.append('_');
            buffer.append("\u8fbe\u5230\u5883\u754c\uff1a");
            buffer.append(requirement);
        }

        // A targetCount above 0 adds a duration section formatted by formatDuration.
        if (skill.targetCount > 0) {
            buffer.append('_');
            buffer.append("\u72b6\u6001");
            buffer.append("\u6301\u7eed\u65f6\u95f4");
            buffer.append("\uff1a");
            buffer.append('_');
            buffer.append(PaintUtil.formatDuration(skill.targetCount));
        }

        buffer.append('_');
        buffer.append("\u6280\u80fd\u6548\u679c\uff1a");
        // Without extraName, the method sends 1071 byte 3 as a side effect and returns text that
        // ends at the effect heading.
        if (skill.extraName != null) {
            buffer.append('_');
            buffer.append(skill.extraName);
        } else {
            PacketBuilder.sendByteAndInt(1071, (byte) 3, this.selectedId);
        }

        return buffer.toString();
    }
}
