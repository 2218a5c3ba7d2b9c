package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 103: the element-forge window; the menu picks its page with setValue. */
public final class ElementForgePanel extends Screen {
}
