/*
 * Draws a vertical scrollbar just inside the right edge of a parent Widget: two arrows, a track
 * and a proportional thumb. It also turns presses on the bar into calls on that parent. init()
 * loads the shared static width and arrow sprite, so it must run before any bar is painted or
 * pressed. scrollBy and setOffset change offset and start a 200 ms timer together with the step
 * size (delta); paint and getScrollOffset use the time left on that timer to ease the thumb toward
 * the new offset. paint also stores the track and thumb positions that handlePress hit-tests
 * against, so presses are ignored until the first paint and again after reset().
 */
package pmsj.work.widget;

import engine.graphics.Drawable;
import engine.graphics.Drawing;
import core.util.Timer;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Sprite;

/**
 * 垂直滚动条组件 — 绘制在父组件右侧。
 * 由上下箭头、轨道和滑块组成，处理箭头与轨道的点击，并支持滚动动画。
 */
public final class ScrollBar {

    /** 滚动条宽度（像素），由 init() 从图资读取 */
    public static byte barWidth;

    /** 箭头图标精灵 */
    private static Sprite arrowSprite;

    /** 箭头图标尺寸（像素），用于命中测试 */
    private static byte arrowSize;

    /** 轨道区域 Y [px] */
    private short trackTop;

    /** 轨道总高度（含上下箭头）[px] */
    private short trackHeight;

    /** 滑块 Y 坐标 [px] */
    private short thumbTop;

    /** 滑块高度 [px]，按可见量与总量的比例计算 */
    private short thumbHeight;

    /** 滚动偏移 [单位由调用方定义] */
    private short offset;

    /** 最近一次滚动的增量 */
    private short delta;

    /** 滚动动画计时器 */
    private Timer scrollTimer = new Timer();

    /** 箭头按下计时器（用于显示按下效果） */
    private Timer holdTimer = new Timer();

    /** 滚动条可见性标志 */
    public boolean visible;

    /** 父组件引用，用于位置查询和滚动回调 */
    private Widget listener;

    public ScrollBar(Widget callback) {
        listener = callback;
    }

    /**
     * 初始化滚动条的共享资源——从图资读取滚动条宽度和箭头图标。
     */
    public static void init() {
        Drawable bar = Drawing.getDrawable(140000);
        if (bar != null) {
            // If the drawable is missing, barWidth keeps its previous value, which is 0 at first.
            barWidth = (byte) bar.getWidth();
        }
        arrowSprite = new Sprite(523636, 0);
        arrowSize = (byte) arrowSprite.getWidth();
    }

    /** 滚动条在容器中的 X 位置（紧靠容器右边缘内侧） */
    private int getBarX() {
        // Example: posX 10, width 200 and barWidth 8 put the bar at x = 199.
        return listener.posX + listener.width - barWidth - 3;
    }

    /** 增加滚动偏移量并启动滚动动画（时长 200ms）。 */
    public final void scrollBy(int wdelta) {
        offset += wdelta;
        // The offset adds up across calls, while delta holds only the last step, which the
        // animation eases over.
        delta = (short) wdelta;
        scrollTimer.start(200);
    }

    /**
     * 处理按压事件。
     *   按压在上箭头 → listener.isTouchable()
     *   按压在下箭头 → listener.isPressable()
     *   按压在轨道(滑块上方) → listener.isDraggable()
     *   按压在轨道(滑块下方) → listener.isScrollable()
     * @return 按压点是否落在滚动条上
     */
    public final boolean handlePress(int x, int y) {
        // trackHeight is 0 until paint has run, and again after reset, so no press is taken in
        // that state.
        boolean active = trackHeight != 0;
        if (!active)
            return false;

        int bx = getBarX();
        if (x < bx || x > bx + barWidth) {
            return false;
        }
        if (y < trackTop || y > trackTop + trackHeight) {
            return false;
        }
        // The top and bottom arrowSize pixels of the track are the arrow zones.
        if (y < trackTop + arrowSize) {
            listener.isTouchable();
            // The durations 201 and 200 record which arrow was pressed; paint checks them with
            // hasDuration to draw that arrow in frame 1.
            holdTimer.start(201);
        } else if (y > trackTop + trackHeight - arrowSize) {
            listener.isPressable();
            holdTimer.start(200);
        } else if (y < thumbTop) {
            listener.isDraggable();
        } else if (y > thumbTop + thumbHeight) {
            // A press on the thumb itself calls nothing but still returns true.
            listener.isScrollable();
        }
        return true;
    }

    /**
     * 绘制滚动条（上下箭头 + 轨道 + 滑块）。
     *   1. 动画进行中时，按剩余时间把偏移从旧值插值到 offset；
     *   2. 按 dataStart/dataRange 计算滑块高度与位置；
     *   3. 上箭头按 holdTimer 状态选帧 (0 正常/1 按下)，下箭头翻转绘制在底部。
     * @return 是否需要滚动（否则不绘制）
     */
    public final boolean paint(Graphics g, int y, int h, int dataStart, int dataRange) {
        /* 数据量不足以滚动时直接返回 */
        if (dataRange == 0 || dataStart >= dataRange) {
            // When dataStart reaches dataRange, or dataRange is 0, the bar is marked not visible
            // and nothing is drawn.
            visible = false;
            return false;
        }

        visible = true;

        /* 动画进行中时，按剩余时间回退偏移 */
        int currentOffset = offset;
        if (scrollTimer.isRunning()) {
            int remaining = scrollTimer.getRemaining();
            if (remaining > 0) {
                int totalDuration = scrollTimer.getDuration();
                // Example: delta 10 with 100 of 200 ms left gives offset - 5, so the thumb moves
                // in from the old position.
                currentOffset = currentOffset - remaining * delta / totalDuration;
            }
        }

        trackTop = (short) y;
        trackHeight = (short) h;

        int bx = getBarX();

        /* 绘制轨道整体 */
        Drawing.drawColumn(g, Drawing.getDrawable(140000), Drawing.getDrawable(150000), bx, y, h);

        /* ---- 绘制上箭头（x,y = (bx,y)） ---- */
        boolean pressedUp = holdTimer.hasDuration(201);
        arrowSprite.draw(g, bx, y, (pressedUp ? 1 : 0), 0);

        /* 轨道可滚动高度（去掉上下箭头） */
        int arrowH = arrowSprite.getHeight();
        int effectiveTrackH = h - arrowH * 2;

        /* 根据比例计算滑块高度和位置 */
        thumbHeight = (short) (effectiveTrackH * dataStart / dataRange);
        int totalValidScrollH = dataRange - dataStart;
        int thumbMaxOffset = effectiveTrackH - thumbHeight;
        // Continuing the example: a thumb travel of 75 px, a scroll range of 60 and an offset of
        // 30 place the thumb 37 px below the top arrow.
        thumbTop = (short) (y + arrowH + thumbMaxOffset * currentOffset / totalValidScrollH);

        /* 滑块不得越过下箭头 */
        int bottomArrowY = y + h - arrowH;
        int thumbFrameH = Drawing.getDrawable(160000).getHeight(); // 滑块图标高
        // The drawn thumb top is capped so that two thumb-frame heights stay free above the bottom
        // arrow.
        int clampedThumbTop = Math.min(thumbTop, bottomArrowY - thumbFrameH * 2);

        Drawing.drawColumn(g, Drawing.getDrawable(160000), Drawing.getDrawable(170000), bx, clampedThumbTop, thumbHeight);

        /* ---- 绘制下箭头（x,y = (bx, y+h-arrowH)） ---- */
        boolean pressedDown = holdTimer.hasDuration(200);
        arrowSprite.draw(g, bx, bottomArrowY, (pressedDown ? 1 : 0), 1);

        return true;
    }

    /** 复位滚动条到顶部，取消动画 */
    public final void reset() {
        // With trackHeight back at 0, handlePress ignores presses until the next paint.
        trackHeight = 0;
        thumbHeight = 0;
        thumbTop = 0;
        trackTop = 0;
        offset = 0;
        scrollTimer.stop();
    }

    /** 设置滚动偏移，偏移有变化时启动滚动动画 */
    public final void setOffset(int position) {
        // This local delta shadows the field. A call with the current position restarts nothing.
        int delta = position - offset;
        if (delta != 0) {
            scrollTimer.start(200);
            offset = (short) position;
            this.delta = (short) delta;
        }
    }

    /** 获取滚动动画中的增量（非滚动中为 0） */
    public final int getDelta() {
        int dir = 0;
        // The value is nonzero only while the scroll timer is running and has not expired.
        if (scrollTimer.isRunning()) {
            if (!scrollTimer.isExpired()) {
                dir = delta;
            }
        }
        return dir;
    }

    /** 获取当前动画的插值偏移量 */
    public final int getScrollOffset() {
        // For a positive delta, the result is remaining * delta / duration minus delta; for
        // example, delta 10 halfway through 200 ms gives -5. Otherwise it is the first term alone,
        // and it is 0 when no animation is running.
        int interpolated = 0;
        if (scrollTimer.isRunning()) {
            int remaining = scrollTimer.getRemaining();
            if (remaining > 0) {
                int totalDuration = scrollTimer.getDuration();
                interpolated = remaining * delta / totalDuration;

                if (delta > 0) {
                    interpolated += 0;
                    interpolated -= delta;
                } else {
                    interpolated += 0;
                }
            }
        }
        return interpolated;
    }
}
