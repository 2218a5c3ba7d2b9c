package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 314: the contact window opened from the settings list. */
public final class ContactPanel extends Screen {
}
