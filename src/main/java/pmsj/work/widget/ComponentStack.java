/*
 * Keeps a stack of Screen panels in a Vector, bottom first and top last, and routes drawing,
 * per-frame updates and input through it. addComponent pushes a panel on top and removeById takes
 * one out, both matching on the panel's index field. Keys, pointer tests, drags and commands go
 * only to the highest panel whose isVisible() is true; panels below it get nothing. Drawing is
 * done in two steps: findTopVisible picks the highest visible full-screen panel, and paintFrom
 * draws from that index up to the top. updateAll ticks every panel, and clear empties the stack
 * and then calls MainGameScreen.releaseInstance().
 */
package pmsj.work.widget;

import engine.util.PaintUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Colors;
import game.work.main.MainGameScreen;
import game.work.main.GameCanvas;

/**
 * 组件管理器 — 管理按 z-order 排列的面板栈，负责绘制、
 * 键盘/触摸事件分发以及面板的加入与移除。
 * <p>
 * 栈维护规则:
 * - items 向量的末尾元素是栈顶
 * - 事件分发从栈顶开始向下搜索第一个活动的面板
 */
public class ComponentStack {

    /** 面板栈 — 按 z-order 排列，末尾为栈顶 */
    protected Vector items = new Vector(5);

    /** 默认构造函数 */
    protected ComponentStack() {
        // Nothing to do
    }

    /**
     * 获取最上层覆盖全屏的面板索引。
     * 从栈顶向底遍历，返回第一个处于活动状态、尺寸不小于屏幕
     * 且不含状态 8/32 的面板索引；没有则返回 -1。
     */
    public final int findTopVisible() {
        // The result stays -1 when no panel qualifies; paintFrom clamps a negative start to 0, so
        // passing -1 there draws the whole stack.
        int visibleIdx = -1;

        for (int i = items.size() - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.isVisible()
                    && comp.width >= GameCanvas.screenWidth
                    && comp.height >= GameCanvas.screenHeight
                    && !comp.testFlag((byte) 8)) {
                // A panel that passes the size test but has flag 32 is skipped, and the search
                // goes on to lower panels instead of stopping.
                if (!comp.testFlag((byte) 32)) {
                    visibleIdx = i;
                    break;
                }
            }
        }
        return visibleIdx;
    }

    /**
     * 从指定索引开始绘制到栈顶。
     * 只有栈顶面板接收触摸坐标，其余面板传 (-1,-1)。
     * @param g      图形上下文
     * @param startIdx 起始绘制索引
     * @param touchX 触摸 x 坐标
     * @param touchY 触摸 y 坐标
     */
    public final void paintFrom(Graphics g, int startIdx, int touchX, int touchY) {
        int itemSize = items.size();
        // A negative start, such as -1 from findTopVisible, is raised to 0.
        startIdx = Math.max(startIdx, 0);
        if (startIdx < itemSize) {
            for (int i = startIdx; i < itemSize; i++) {
                Screen comp = (Screen) items.elementAt(i);
                if (comp != null && comp.isVisible()) {
                    // The touch point goes only to the last element of the vector. If that element
                    // is hidden, it is not painted and no panel gets real coordinates.
                    if (i == itemSize - 1) {
                        comp.paint(g, touchX, touchY);
                    } else {
                        comp.paint(g, -1, -1);
                    }
                }
            }
        }
    }

    /**
     * 按 ID 移除面板 — 若栈中存在匹配 ID 的面板则移除并返回 true。
     * @param id 待移除的面板标识
     */
    public final boolean removeById(int id) {
        boolean found = false;
        // The search runs from the top, so when IDs repeat only the highest match is removed on
        // each call.
        for (int i = items.size() - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.index == id) {
                items.removeElementAt(i);
                found = true;
                break;
            }
        }
        if (found) {
            // A collection is requested only when a panel was actually dropped.
            System.gc();
        }
        return found;
    }

    /**
     * 将指定坐标点分发给栈顶活动面板的 isOpaque() 测试。
     */
    public final boolean forwardPointer(int x, int y) {
        int itemSize = items.size();
        boolean opaque = false;

        // Only the first visible panel from the top is asked, and the result is false when no
        // panel is visible.
        for (int i = itemSize - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.isVisible()) {
                opaque = comp.isOpaque(x, y);
                break;
            }
        }
        return opaque;
    }

    /**
     * 将拖动事件分发给栈顶活动面板。
     */
    public final boolean forwardRegion(int y, int h, int x, int w, int dy) {
        int itemSize = items.size();
        boolean overlap = false;

        for (int i = itemSize - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.isVisible()) {
                // The five arguments are passed through in the same order, and the topmost visible
                // panel's answer is returned.
                overlap = comp.handleDrag(y, h, x, w, dy);
                break;
            }
        }
        return overlap;
    }

    /**
     * 将面板加入栈顶。
     * 若同 ID 已存在则移除旧项并跳过加载；否则先加载布局。
     * 调用链: removeById(id) -> loadLayout(menuIndex) -> layoutAll() -> setSelected(true)
     *       -> setVisible(true) -> items.addElement(component)
     */
    protected final boolean addComponent(int id, Screen component, int menuIndex) {
        // When an entry with this ID existed, it is removed and the given panel is pushed without
        // loadLayout or layoutAll, keeping its current index.
        if (!this.removeById(id)) {
            // If the layout fails to load, nothing is pushed and the panel's index is left
            // unchanged.
            if (!component.loadLayout(menuIndex)) {
                return false;
            }
            // The ID is stored only after loading succeeds, so findById and removeById can match
            // this panel afterwards.
            component.index = id;
            component.layoutAll();
        }

        component.setSelected(true);
        component.setVisible(true);
        // Appending makes this panel the top, so it receives all further key and pointer input
        // while it is visible.
        items.addElement(component);
        return true;
    }

    /** 获取栈顶面板 */
    public final Screen getTop() {
        // Vector.lastElement throws NoSuchElementException when the stack is empty.
        return (Screen) items.lastElement();
    }

    /**
     * 按键分发入口 — 将 keycode 委托给栈顶活动面板的 handleKey()。
     */
    public final boolean handleKey(int keyCode) {
        boolean handled = false;

        for (int i = items.size() - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.isVisible()) {
                // Returns the topmost visible panel's result, or false when every panel is hidden.
                handled = comp.handleKey(keyCode);
                break;
            }
        }
        return handled;
    }

    /**
     * 触摸事件分发 — 交给栈顶活动面板。
     * 右下角区域发送 keys[0]，左下角区域发送 keys[1]；
     * 否则依次尝试 handleRightTouch -> handleLeftTouch -> isOutOfBounds -> handleTouch。
     */
    public final void handlePointer(int x, int y) {
        boolean handled = false;
        int i = items.size() - 1;
        Screen comp;

        // Find from top
        while (i >= 0) {
            comp = (Screen) items.elementAt(i);
            if (comp.isVisible()) {
                // The two bottom corner boxes are 45 px wide and 35 px high. On a 240x320 screen
                // the right box passes x 195..240 and y 285..320 to PaintUtil.contains.
                if (PaintUtil.contains(x, y, GameCanvas.screenWidth - 45, GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 35, GameCanvas.screenHeight)) {
                    comp.onSelect(Colors.KEY_CODES[0]);
                } else if (PaintUtil.contains(x, y, 0, 45, GameCanvas.screenHeight - 35,
                    GameCanvas.screenHeight)){
                    comp.onSelect(Colors.KEY_CODES[1]);
                } else {
                    // The handlers are tried in order, and the chain stops at the first one that
                    // returns true.
                    handled = comp.handleRightTouch(x, y);
                    if (!handled) {
                        handled = comp.handleLeftTouch(x, y);
                        if (!handled) {
                            handled = comp.isOutOfBounds(x, y);
                            if (!handled) {
                                handled = comp.handleTouch(x, y);
                            }
                        }
                    }
                }
                // After the first visible panel, the loop ends whether or not any handler accepted
                // the touch.
                break;
            } else {
                i--;
            }
        }
    }

    /**
     * 对栈中每个面板调用 onUpdate()（每帧一次）。 */
    public final void updateAll() {
        // Every panel is ticked, whether active or not.
        for (int i = items.size() - 1; i >= 0; i--) {
            ((Screen) items.elementAt(i)).onUpdate();
        }
    }

    /**
     * 将 cmdIndex 命令分发给栈顶活动面板。
     */
    public final void dispatchCommand(int cmdIndex) {
        // The command goes to the topmost visible panel only, and nothing happens when every panel
        // is hidden.
        for (int i = items.size() - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp.isVisible()) {
                comp.onSelect(cmdIndex);
                break;
            }
        }
    }

    /**
     * 查找 ID 为 20 的面板在栈中的索引，没有则返回 -1。
     */
    public final int findMenuIndex() {
        int result = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            // Returns the stack position of the highest panel whose index is 20, not the panel
            // itself.
            Widget comp = (Screen) items.elementAt(i);
            if (comp != null && comp.index == 20) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 按 ID 查找面板 — 从栈顶起返回第一个匹配 ID 的面板引用。
     */
    public final Screen findById(int id) {
        Screen result = null;

        // Returns null when no panel carries the ID, and the highest match when several do.
        for (int i = items.size() - 1; i >= 0; i--) {
            Screen comp = (Screen) items.elementAt(i);
            if (comp != null && comp.index == id) {
                result = comp;
                break;
            }
        }
        return result;
    }

    /** 移除所有面板并调用 MainGameScreen.releaseInstance()。 */
    public final void clear() {
        // The panels are dropped before the release call, so nothing is left in the stack when
        // MainGameScreen.releaseInstance() runs.
        items.removeAllElements();
        MainGameScreen.releaseInstance();
    }
}
