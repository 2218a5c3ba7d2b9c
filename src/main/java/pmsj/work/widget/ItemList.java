/*
 * Lays text entries out in a grid of cells, draws it, and moves a selection cursor through it by
 * key or touch. The grid shape is set when entries are added: columns = width / itemWidth and
 * visibleRows = height / itemHeight, each at least 1, and pageCount is the number of rows needed
 * for itemCount entries. Three values describe the selection: cursor is the absolute entry index,
 * pageIndex is the row holding the cursor, and pageStart is the first row on screen. The move
 * methods keep these three in step, and paint and handleTouch use pageStart to pick which entries
 * to draw or hit-test. A moved cursor calls notifyParent((byte) 1), and confirm keys call
 * notifyChanged().
 */
package pmsj.work.widget;

import engine.graphics.Drawing;
import engine.util.DataReader;
import engine.util.PaintUtil;
import core.util.Timer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import game.work.main.GameCanvas;

/**
 * 网格列表组件 — 按 itemWidth x itemHeight 单元格排列文本条目，
 * 支持按键/触摸选择和按行滚动。
 * <p>
 * 条目可带角标 (badges) 与单独的文本颜色 (itemValues)。
 */
public final class ItemList extends Widget {

    // <<< 静态资源 >>>
    /** 角标精灵 -- 帧号取条目的角标值 */
    private static final Sprite badgeSprite = new Sprite(5880912, 0);

    // <<< 实例字段 >>>
    /** 单条目宽度[px] -- 决定网格列数 = 组件宽度 / 本值 */
    private int itemWidth;

    /** 单条目高度[px] -- 决定可见行数 = 组件高度 / 本值 */
    private int itemHeight;

    /** 选中条目的绝对索引(0-based) */
    private int cursor;

    /** 首个可见行 */
    private int pageStart;

    /** 光标所在行 = cursor / columns */
    private int pageIndex;

    /** 条目列数（由组件宽度与单格宽度计算） */
    private int columns;

    /** 可见行数（由组件高度与单格高度计算） */
    private int visibleRows;

    /** 总条目数 */
    private int itemCount;

    /** 总行数 */
    private int pageCount;

    /** 文本条目列表 -- Vector<String> */
    private Vector items;

    /** 每条目角标 -- null=不显示 */
    private byte[] badges;

    /** 每条目颜色值 -- 影响文本绘制颜色 */
    private int[] itemValues;

    /** 上下滚动箭头精灵 -- 首次需要时创建 */
    private Sprite scrollArrow;

    /** 选中高亮计时器 */
    private Timer cursorTimer;

    // <<< 构造函数 >>>

    /**
     * 从数据流构造网格列表：读取布局、条目文本(以 _ 分隔)与单元格尺寸。
     *
     * @param baseRegion 构造使用的基础区域
     * @param reader     数据源
     */
    public ItemList(int baseRegion, DataReader reader) {
        super(0, 0);
        this.itemWidth = 20;
        this.itemHeight = 20;
        this.columns = 1;
        this.visibleRows = 1;
        this.items = new Vector();
        this.cursorTimer = new Timer();
        this.load(baseRegion, reader);
        // The string read next holds every entry, joined by underscores.
        reader.read(); // 跳过首字节
        String listData = reader.readString();

        // This byte gives the number of size bytes that follow. At least two must be present,
        // because width and height are read from the first two.
        byte horzSteps = (byte) reader.read();
        int[] sizes = new int[horzSteps];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = PaintUtil.byteToInt((byte) reader.read());
        }
        reader.skipBlock();

        // The cell size has to be set before setItems, because setItems divides the widget width
        // and height by it. A width or height byte of 0 would make those divisions fail.
        this.setItemSize(sizes[0], sizes[1]);

        if (listData.length() > 0) {
            // For example, "Attack_Item_Run" becomes three entries.
            String[] entries = PaintUtil.split(listData, "_");
            this.setItems(entries);
        }

        // setItems already does this; the call here covers an empty list string, where setItems is
        // never reached.
        this.updateMaxWidth();
    }

    // <<< 工具方法 >>>

    /**
     * 角标宽度 -- 无角标时返回 0，有角标时返回 sprite 帧宽度
     */
    private int getBadgeWidth() {
        int w = 0;
        if (this.badges != null) {
            w = badgeSprite.getWidth();
        }
        return w;
    }

    /** 条目最大文本宽度(像素) */
    private int itemMaxWidth;

    /**
     * 标志 0x800000 时遍历条目列表取最大文本宽度
     */
    private void updateMaxWidth() {
        // The widest text is only measured under flag 0x800000. paint uses it only when flag 2 is
        // also set, to give every cell the same text start.
        if ((this.flags & 0x800000) != 0) {
            this.itemMaxWidth = 0;
            int len = this.items.size();
            for (int idx = 0; idx < len; idx++) {
                int pw = Colors.font.stringWidth((String) this.items.elementAt(idx));
                if (pw > this.itemMaxWidth) {
                    this.itemMaxWidth = pw;
                }
            }
        }
    }

    /**
     * 光标前移一格；越过开头则回绕到末尾。
     * @return true=cursor已改变，false=不可移动
     */
    private boolean moveUp() {
        boolean moved = false;

        // 向前一步
        this.cursor--;
        // Integer division gives the row; with 3 columns, cursor 4 is on row 1.
        this.pageIndex = (this.cursor / this.columns);

        // 越过开头则回绕到末尾
        if (this.cursor < 0) {
            this.cursor = (this.itemCount - 1);
            this.pageIndex = (this.pageCount - 1);
            this.pageIndex = (this.cursor / this.columns);
        }

        // 光标行移到首个可见行之上时上移一行
        if (this.pageStart == this.pageIndex + 1) {
            this.pageStart--;
        }

        // pageStart 为负时设为 itemCount - 1
        if (this.pageStart < 0) {
            this.pageStart = (this.itemCount - 1);
        }

        // When the cursor lands on the last row, as after a wrap, the window is moved to show the
        // last visibleRows rows; for example, pageCount 5 and visibleRows 3 give pageStart 2. When
        // all rows fit on screen, the method returns without touching pageStart.
        if (this.pageIndex == this.pageCount - 1) {
            if (this.pageCount < this.visibleRows) {
                return true;
            }
            this.pageStart = (this.pageCount - this.visibleRows);
        }
        moved = true;

        return moved;
    }

    /**
     * 光标后移一格；越过末尾则回到开头。
     * @return true=cursor已改变
     */
    private boolean moveDown() {
        boolean moved = false;

        // 向后一步
        this.cursor++;
        this.pageIndex = (this.cursor / this.columns);

        // 循环到开头
        if (this.cursor >= this.itemCount) {
            this.cursor = 0;
            this.pageIndex = 0;
            this.pageIndex = (this.cursor / this.columns);
        }

        // 计算可见区域行数(不超过总行数) -- 若 pageIndex - pageStart 达到该值则 pageStart++
        int range = this.pageCount < this.visibleRows ? this.pageCount : this.visibleRows;

        if (this.pageIndex - this.pageStart == range) {
            // 光标移到可见区域之下 -- 下滚一行
            this.pageStart++;
        }
        // Wrapping from the last item back to item 0 also moves the window back to the top.
        if (this.pageIndex == 0) {
            // 回到首行时重置 pageStart
            this.pageStart = 0;
        }
        moved = true;

        return moved;
    }

    /**
     * 计算条目的绘制 X 坐标: posX + (itemIdx % columns) * itemWidth
     * @param itemIdx 待计算的条目索引
     * @return 像素 X 坐标
     */
    private int itemX(int itemIdx) {
        // Example: with 3 columns and 40 px cells, item 5 is in column 2, so x = posX + 80.
        return this.posX + itemIdx % this.columns * this.itemWidth;
    }

    /**
     * 光标下移一行；越过最后一行则回到开头（标志 64 时在最后一行停止）。
     * @return true=cursor 已变化
     */
    private boolean moveNextPage() {
        boolean acted = false;

        // Under flag 64 the cursor stops on the last row instead of wrapping.
        if (!(this.pageIndex == this.pageCount - 1 && this.hasFlag(64))) {

            this.pageIndex += 1;

            if (this.pageIndex >= this.pageCount) {
                // Going past the last row returns the cursor to item 0 and the top row, and also
                // stops the highlight timer.
                this.resetCursor();
                acted = true;
            } else {
                // Moves the cursor down one row. If no cell exists directly below, it takes the
                // last item instead; for example, with 7 items and 3 columns, cursor 5 goes to 8,
                // which is too far, so it becomes 6.
                if (this.cursor < this.itemCount - 1) {
                    this.cursor += this.columns;
                    if (this.cursor >= this.itemCount) {
                        this.cursor = (this.cursor - this.columns + 1);
                    }
                }

                // The window scrolls down one row only while rows remain below it and the cursor's
                // row number is at least visibleRows.
                if (this.pageStart + this.visibleRows < this.pageCount
                        && this.cursor / this.columns >= this.visibleRows) {
                    this.pageStart++;
                }

                acted = true;
            }
        }
        return acted;
    }

    /**
     * 计算条目的绘制 Y 坐标: posY + (itemIdx / columns) * itemHeight - pageStart*itemHeight
     * 减去 pageStart*itemHeight 以扣除滚动偏移。
     * @param itemIdx 待计算的条目索引
     * @return 像素 Y 坐标
     */
    private int itemY(int itemIdx) {
        // Example: with 20 px cells and pageStart 2, an item on row 3 is drawn at posY + 20.
        return this.posY + itemIdx / this.columns * this.itemHeight
                - this.pageStart * this.itemHeight;
    }

    /**
     * 光标上移一行；越过第一行则选中最后一个条目（标志 64 时在第一行停止）。
     * @return true=cursor 已变化
     */
    private boolean movePreviousPage() {
        boolean acted = false;

        // Under flag 64 the cursor stops on the first row instead of wrapping.
        if (!(this.pageIndex == 0 && this.hasFlag(64))) {
            this.pageIndex -= 1;
            if (this.pageIndex < 0) {
                // Wrapping up goes to the last item, and selectIndex moves the window so that the
                // last row is visible.
                this.selectIndex(this.itemCount - 1);
                this.pageIndex = (this.cursor / this.columns);
                acted = true;
            } else {
                // Moves the cursor up one row in the same column, clamped at item 0.
                this.cursor -= this.columns;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                if (this.pageStart == this.pageIndex + 1) {
                    this.pageStart--;
                }
                if (this.pageStart < 0) {
                    this.pageStart = (this.itemCount - 1);
                }
                acted = true;
            }
        }
        return acted;
    }

    /** 获取当前条目右边缘 X 坐标 */
    @Override
    public final int getRight() {
        // Both edges are measured from the cursor's cell, not from the whole widget.
        return this.getX() + this.itemWidth;
    }

    /** 获取当前条目下边缘 Y 坐标 */
    @Override
    public final int getBottom() {
        return this.getY() + this.itemHeight;
    }

    // <<< Widget 接口实现 >>>

    /** 设置角标 -- 每个条目可以有个整数标识 */
    public final void setBadges(byte[] b) {
        this.badges = b;
    }

    /** 设置条目颜色值 -- 影响每个条目的文本颜色 */
    public final void setItemValues(int[] v) {
        this.itemValues = v;
    }

    /**
     * 设置条目列表 -- 同时计算列数(宽度/itemWidth)和可见行数(高度/itemHeight)
     * @param items 字符串数组
     */
    public final void setItems(String[] items) {
        // A null array leaves the current entries and grid shape unchanged.
        if (items != null) {
            this.items.removeAllElements();
            for (int i = 0; i < items.length; i++) {
                this.items.addElement(items[i]);
            }

            // Example: width 120 with 40 px cells gives 3 columns. A result of 0 is raised to 1,
            // because later code divides by columns.
            this.columns = this.width / this.itemWidth;
            this.visibleRows = this.height / this.itemHeight;
            if (this.columns == 0) {
                this.columns = 1;
            }
            if (this.visibleRows == 0) {
                this.visibleRows = 1;
            }

            // setItemCount may then reduce columns to the number of entries.
            this.setItemCount(this.items.size());
            this.updateMaxWidth();
        }
    }

    /**
     * 按键处理 -- 键码 10~18 直接选中索引 0~8，键码 2/3 前后移动一格
     */
    @Override
    public final boolean handleKey(int keyCode) {
        int newCursor = this.cursor;
        // Keys 10 to 18 only select an entry that exists, because selectIndex rejects indexes at
        // or past itemCount.
        if (keyCode >= 10 && keyCode <= 18) {
            // 键码 10~18 映射到条目 0~8
            newCursor = keyCode - 10;
        } else if (2 == keyCode && this.cursor > 0) {
            newCursor = this.cursor - 1;
        } else if (3 == keyCode && this.cursor < this.itemCount - 1) {
            newCursor = this.cursor + 1;
        }
        boolean changed = (this.cursor != newCursor);
        if (this.selectIndex(newCursor)) {
            if (changed) {
                this.notifyParent((byte) 1);
            }
            // Keys 2 and 3 count as handled only when the cursor actually moved; for example, key
            // 2 at cursor 0 returns false. Any other key with a valid cursor re-selects the same
            // entry and still calls notifyChanged().
            if (changed || 2 != keyCode && 3 != keyCode) {
                this.notifyChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * 触摸点命中测试 -- 遍历所有可见条目，检测触屏坐标落在哪个格子。
     */
    @Override
    public final boolean handleTouch(int x, int y) {
        // Only the cells in the visible window, from row pageStart for visibleRows rows, are
        // hit-tested.
        int endItem = (this.pageStart + this.visibleRows) * this.columns;
        if (endItem > this.itemCount) {
            endItem = this.itemCount;
        }
        for (int i = this.pageStart * this.columns; i < endItem; i++) {
            int itemX = this.itemX(i);
            int itemY = this.itemY(i);

            if (PaintUtil.contains(x, y, itemX, itemX + this.itemWidth, itemY,
                    itemY + this.itemHeight)) {
                // The cursor moves to the touched cell in every case, but the parent is notified
                // only when the widget is selected and the index changed. A hit always returns
                // true.
                boolean changed = (this.isSelected() && this.cursor != i);
                this.cursor = i;
                this.pageIndex = this.cursor / this.columns;
                if (changed) {
                    this.notifyParent((byte) 1);
                }
                return true;
            }
        }
        return false;
    }

    /** 设置条目尺寸(px) -- 构造时从数据流读取 */
    public final void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    /**
     * 网格绘制: (1) 绘制外边框 (2) 逐行逐列绘制条目底图和文本
     * (3) 绘制角标 (4) 行数超出可见范围时绘制上下滚动箭头。
     * @param g 画笔
     * @param px 触摸X(-1=无触摸)
     * @param py 触摸Y(-1=无触摸)
     */
    @Override
    public final void paint(Graphics g, int px, int py) {
        // Nothing is drawn when Widget.isHidden reports the widget's vertical span as hidden.
        if (Widget.isHidden(this.posY, this.height)) {
            return;
        }

        int statX = this.posX;
        int statY = this.posY + 1;

        /* 1: 未设置标志 32/16 时绘制外边框 */
        if (!(this.hasFlag(32) || this.hasFlag(16))) {
            // The frame extends 5 px beyond the widget on every side.
            Drawing.drawNinePatch(g, 320000, 330000, 340000,
                    this.posX - 5, this.posY - 5, this.width + 10, this.height + 10);
        }

        /* 2: 遍历绘制每一格文本 */
        if (this.items.size() <= 0) {
            return;
        }

        int startIdx = this.pageStart * this.columns;
        // The last visible entry is the end of the window, cut off at itemCount.
        int endIdx = (this.pageStart + this.visibleRows) * this.columns;
        if (endIdx > this.itemCount) {
            endIdx = this.itemCount;
        }

        int curX = statX;
        int curY = statY;
        int colCount = 0;

        for (int idx = startIdx; idx < endIdx; idx++) {

            int badgeOffset = 0;
            if (this.badges != null) {
                badgeOffset = 2;
            }

            // With 3 columns, items 0, 1 and 2 are drawn across the row. The fourth pass only
            // moves to the next row, and the same item is drawn on the pass after that.
            if (colCount < this.columns) {

                String item = (String) this.items.elementAt(idx);
                int posOffset = 0;

                // ---- 计算文本位置偏移 ----
                if ((0x800000 & this.flags) != 0) {
                    // 文本在格内居中；带标志 2 时按最长文本计算，使所有条目起点相同
                    int badgeW = this.getBadgeWidth();
                    if ((this.flags & 2) != 0) {
                        // Example: with a 100 px cell, 60 px widest text and no badges, every
                        // entry starts 20 px in. A negative result is raised to 0.
                        posOffset = (this.itemWidth - this.itemMaxWidth - badgeW - badgeOffset) / 2;
                        if (posOffset < 0) {
                            posOffset = 0;
                        }
                    } else {
                        // Here each entry is centred on its own width, and the result is not
                        // clamped, so text wider than the cell starts left of it.
                        posOffset = (this.itemWidth
                                - Colors.font.stringWidth(item) - badgeW - badgeOffset)
                                / 2;
                    }
                } else {
                    if ((this.flags & 2) != 0) {
                        posOffset = 6; // 缩进 6px
                    } else {
                        posOffset = 0;
                    }
                }
                // posOffset 已确定

                /* ---- 2a: 绘制条目底图 ---- */
                if (item != null) {

                    boolean isSelected = false;
                    int frameStateA = 0;

                    // 标志 16: 用精灵拼接绘制条目底图
                    if (this.hasFlag(16)) {
                        int dx = curX;
                        int dy = curY;

                        // The frame is chosen in this order: the running highlight timer on the
                        // cursor cell, then a touch point inside the cell, then the cursor cell
                        // itself.
                        if (this.cursorTimer.isRunning() && !this.cursorTimer.isExpired()
                                && this.cursor == idx) {
                            frameStateA = 2;
                            isSelected = true;
                        } else if (px != -1
                                && PaintUtil.contains(px, py, curX, curX + this.itemWidth,
                                        curY, curY + this.itemHeight)) {
                            frameStateA = 2;
                            isSelected = true;
                        } else if (idx == this.cursor) {
                            // With flag 16, the cursor cell uses frame 1 while the widget is
                            // selected and frame 2 otherwise. The branch below gives it frame 1
                            // only when selected.
                            frameStateA = this.isSelected() == true ? 1 : 2;
                            isSelected = true;
                        }

                        int lx = dx + 1;
                        int ly = dy + 1;
                        int w = this.itemWidth - 2;

                        Sprite sLeft = new Sprite(301931, frameStateA);
                        Sprite sCenter = new Sprite(312531, frameStateA);
                        sLeft.draw(g, lx, ly, 0);
                        // The left cap is drawn at the start, the centre sprite is stretched
                        // across the gap, and the left cap is drawn again at the far end with a
                        // transform argument of 2.
                        sCenter.drawStretched(sLeft.getWidth() + lx, ly, w - sLeft.getWidth() * 2, g);
                        sLeft.draw(g, lx + w - sLeft.getWidth(), ly, 2);
                    } else {
                        /* ---- 2b: 其它情况用 PaintUtil 绘制底图 ---- */
                        if (this.cursorTimer.isRunning() && !this.cursorTimer.isExpired()
                                && this.cursor == idx) {
                            frameStateA = 2;
                            isSelected = true;
                        } else if (px != -1
                                && PaintUtil.contains(px, py, curX, curX + this.itemWidth,
                                        curY, curY + this.itemHeight)) {
                            frameStateA = 2;
                            isSelected = true;
                        } else if (idx == this.cursor && this.isSelected()) {
                            frameStateA = 1;
                        }

                        if (this.hasFlag(512)) {
                            // Under flag 512 the background covers only the text width plus 6 px,
                            // not the whole cell.
                            PaintUtil.drawItemBackground(g,
                                    curX + this.getBadgeWidth() - 4, curY,
                                    Colors.font.stringWidth(item) + 6, (byte) frameStateA);
                        } else {
                            PaintUtil.drawItemBackground(g, curX, curY, this.itemWidth, (byte) frameStateA);
                        }
                    }

                    /* ---- 2c: 绘制文本条目 ---- */
                    int textColor = this.color;
                    if (this.itemValues != null) {
                        // Colours are looked up by absolute entry index, so the array needs an
                        // entry for every visible item.
                        textColor = this.itemValues[idx];
                    }

                    // The right shift applies to the whole sum. Example: a 20 px cell, 12 px font
                    // and padding 0 give (20 - 2 - 12 + 0) >> 1 = 3, so the text is at curY + 5. A
                    // highlighted cell moves it 2 px lower.
                    int textDy = curY + 2
                            + (this.itemHeight - 2 - Colors.font.getHeight() + PaintUtil.padding >> 1);
                    if (isSelected) {
                        textDy += 2;
                    }

                    PaintUtil.drawText(g, item, curX + posOffset + this.getBadgeWidth()
                            + badgeOffset, textDy, textColor);
                }

                /* ---- 2d: 绘制角标 ---- */
                if (this.badges != null && this.badges[idx] != 0) {
                    // 帧号取角标值
                    badgeSprite.draw(g,
                            curX + posOffset,
                            (this.itemHeight - badgeSprite.getHeight() >> 1) + curY + 1,
                            this.badges[idx], 0);
                }

                curX += this.itemWidth;
                colCount++;
            } else {
                curX = statX;
                curY += this.itemHeight;
                idx--; // 列满换行时回到本条目继续处理
                colCount = 0;

                // Drawing stops once a new row would start below the screen.
                if (curY > GameCanvas.screenHeight) {
                    break;
                }
            }
        }

        /* 3: 绘制滚动箭头(若总行数超过可见行数 visibleRows 则显示上下箭头) */
        if (this.visibleRows < this.pageCount) {
            // The arrows follow the cursor row (pageIndex), not the window: the up arrow shows
            // unless the cursor is on the first row, and the down arrow shows unless it is on the
            // last row.
            if (this.pageIndex != 0) {
                if (this.scrollArrow == null) {
                    this.scrollArrow = new Sprite(5710509, 0);
                } else {
                    this.scrollArrow.draw(g,
                            this.posX + (this.width >> 1), this.posY, 5);
                }
            }
            if (this.pageIndex != this.pageCount - 1) {
                if (this.scrollArrow == null) {
                    this.scrollArrow = new Sprite(5710509, 0);
                } else {
                    this.scrollArrow.draw(g,
                            this.posX + (this.width >> 1),
                            this.posY + this.height - 6, 6);
                }
            }
        }
    }

    /**
     * 方向键导航
     * keys[2]/keys[3] 在同一行内前后移动，keys[4]/keys[5] 上下换行。
     * @param keyCode 键码
     */
    @Override
    public final boolean onSecondary(int keyCode) {
        boolean changed = false;
        if (keyCode == Colors.KEY_CODES[2]) {
            // Left and right only move within a row. With 3 columns, cursor 3 is in column 0, so
            // KEY_CODES[2] does nothing.
            if (this.cursor % this.columns > 0) {
                changed = this.moveUp();
            }
        } else if (keyCode == Colors.KEY_CODES[3]) {
            if (this.cursor % this.columns < this.columns - 1) {
                changed = this.moveDown();
            }
        } else if (keyCode == Colors.KEY_CODES[4]) {
            if (this.pageIndex > 0) {
                changed = this.movePreviousPage();
            }
        } else if (keyCode == Colors.KEY_CODES[5]) {
            // Down is taken only when a cell exists directly below the cursor.
            if (this.pageIndex + 1 < this.pageCount
                    && this.cursor + this.columns < this.itemCount) {
                changed = this.moveNextPage();
            }
        }
        if (changed) {
            this.notifyParent((byte) 1);
        }
        return changed;
    }

    /** 清空所有条目 */
    public final void clearItems() {
        this.items.removeAllElements();
    }

    /** 按键动作 -- keys[6] 或 keys[1] 时启动 250ms 的选中高亮计时器 */
    @Override
    public final boolean onAction(int keyCode) {
        if (keyCode == Colors.KEY_CODES[6] || keyCode == Colors.KEY_CODES[1]) {
            // This starts the 250 ms window during which paint draws the cursor cell with
            // highlight frame 2, before the base class handles the key.
            this.cursorTimer.start(250);
        }
        return super.onAction(keyCode);
    }

    /** 返回组件类型 4。 */
    @Override
    public final byte getType() {
        return 4;
    }

    /** 按键处理 -- 方向键移动光标，keys[6]/keys[1] 通知变更 */
    @Override
    public final void onSelect(int keyCode) {
        // With no selection, navigation keys are ignored, but the confirm keys below still call
        // notifyChanged().
        if (this.cursor == -1) {
            // 未选中状态不移动
        } else {
            boolean changed = false;
            if (keyCode == Colors.KEY_CODES[5]) {
                changed = this.moveNextPage();
            } else if (keyCode == Colors.KEY_CODES[4]) {
                changed = this.movePreviousPage();
            } else if (keyCode == Colors.KEY_CODES[2]) {
                changed = this.moveUp();
            } else if (keyCode == Colors.KEY_CODES[3]) {
                changed = this.moveDown();
            }

            if (changed) {
                this.notifyParent((byte) 1);
            }
        }

        if (keyCode == Colors.KEY_CODES[6] || keyCode == Colors.KEY_CODES[1]) {
            this.notifyChanged();
        }

    }

    /** 重置选中状态到第0条目 */
    public final void resetCursor() {
        this.pageStart = 0;
        this.pageIndex = 0;
        this.cursor = 0;
        // Stopping the timer also ends any highlight still being shown.
        this.cursorTimer.stop();
    }

    /** 设置总条目数 -- 同时计算总行数 */
    public final void setItemCount(int count) {
        this.itemCount = count;
        if (this.columns != 0) {
            // The column count is reduced to the number of items: two items in a grid with room
            // for 4 columns become 2 columns on 1 row.
            this.columns = Math.min(this.itemCount, this.columns);
            // Rows are rounded up: 7 items in 3 columns give 2 full rows plus 1.
            this.pageCount = this.itemCount / this.columns;
            if (this.itemCount % this.columns != 0) {
                this.pageCount++;
            }
        }
    }

    /** 获取选中条目的文字内容 */
    public final String getSelectedItem() {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when the cursor is -1 or past the
        // end.
        return (String) this.items.elementAt(this.cursor);
    }

    /** 直接设置光标(不计算 pageStart) */
    public final void setCursor(int cursor) {
        // pageIndex and pageStart keep their old values, so paint and the move methods still use
        // the previous row.
        this.cursor = cursor;
    }

    /** 获取当前光标索引 */
    public final int getCursor() {
        return this.cursor;
    }

    /**
     * 按索引选中指定条目 -- 校正 pageStart 使条目可见。
     * @param index 条目索引(0-based)
     */
    public final boolean selectIndex(int index) {
        boolean success;
        if (index < 0 || index >= this.itemCount) {
            success = false;
        } else {
            // Example: with 3 columns, 2 visible rows and 5 rows in total, index 14 is on row 4,
            // and the window start is clamped to 5 - 2 = 3.
            this.pageIndex = this.pageStart = (this.cursor = index) / this.columns;
            if (this.pageCount < this.visibleRows) {
                this.pageStart = 0;
            } else if (this.pageStart > this.pageCount - this.visibleRows) {
                this.pageStart = (this.pageCount - this.visibleRows);
            }
            success = true;
        }
        return success;
    }

    /** 获取总条目数 */
    public final int getItemCount() {
        return this.itemCount;
    }

    /** 启用角标显示 -- 为每个条目生成顺序标识 1,2,3,... (byte(i+1)) */
    public final void enableBadges() {
        // The badges are sized from itemCount at the time of the call. Values past 127 wrap around
        // as bytes.
        this.badges = new byte[this.itemCount];
        for (int index = 0; index < this.badges.length; index++) {
            this.badges[index] = (byte) (index + 1);
        }
    }

    /**
     * 获取当前选中条目的绝对X坐标
     * 即 itemX(cursor)，按列计算当前格子的X位置。
     */
    @Override
    public final int getX() {
        // The position is that of the cursor's cell, so it moves with the selection and the
        // scroll.
        return this.itemX(this.cursor);
    }

    /** 获取当前选中条目的绝对Y坐标(已减去滚动偏移 pageStart*itemHeight) */
    @Override
    public final int getY() {
        return this.itemY(this.cursor);
    }

    /**
     * 获取当前条目中心X坐标
     */
    @Override
    public final int getCenterX() {
        return this.getX() + this.itemWidth / 2;
    }

    /**
     * 获取当前条目中心Y坐标
     */
    @Override
    public final int getCenterY() {
        return this.getY() + this.itemHeight / 2;
    }
}
