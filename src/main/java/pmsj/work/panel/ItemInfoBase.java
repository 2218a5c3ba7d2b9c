package pmsj.work.panel;

import java.util.Vector;

import core.util.Timer;
import pmsj.work.data.Colors;
import pmsj.work.items.Equipment;
import pmsj.work.items.Item;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

/** Base of the item windows (bag, shop, item menu): tabbed item lists, a row list and a detail panel. */
public abstract class ItemInfoBase extends Screen {
    /** Tab selector; its cursor picks the list in itemLists. Null when the layout has none. */
    protected ItemList listView;
    /** The item rows. */
    protected TextPanel titleView;
    /** Details of the selected item. */
    protected TextPanel contentView;
    /** Paging of titleView. */
    protected Pager scrollState;
    /** Delay after a selection change before the details are shown. */
    protected Timer delayTimer = new Timer();
    /** Width of the left soft-key label. */
    protected int labelWidth;
    /** One item list per tab. */
    protected Vector[] itemLists = new Vector[5];

    protected ItemInfoBase() {
        for (int i = 0; i < itemLists.length; i++)
            itemLists[i] = new Vector();
        labelWidth = Colors.font.stringWidth(getLeftLabel());
    }

    /**
     * Looks up the row list, the detail panel and the tab selector by widget id; an id without a
     * widget leaves that view null.
     */
    protected final void bindComponents(int list, int detail, int tabs) {
        titleView = (TextPanel) findWidget(list);
        contentView = (TextPanel) findWidget(detail);
        listView = (ItemList) findWidget(tabs);
        titleView.addFlags(2);
        scrollState = titleView.getPager();
        if (contentView != null) {
            contentView.addFlags(10);
            contentView.startScroll();
        }
    }

    /** The list of the selected tab (tab 0 without a tab selector). */
    public final Vector getItemList() {
        return itemLists[listView == null ? 0 : listView.getCursor()];
    }

    public final void setItemList(Vector items) {
        itemLists[listView == null ? 0 : listView.getCursor()] = items;
    }

    /** The item on the selected row, or null when the row is past the end of the list. */
    public final Item getSelectedItem() {
        Vector items = getItemList();
        int row = titleView.getSelectedIndex();
        return row < items.size() ? (Item) items.elementAt(row) : null;
    }

    /** Count of the selected item, 0 without one. */
    protected final int getStackCount() {
        Item item = getSelectedItem();
        return item == null ? 0 : item.count;
    }

    /**
     * Rebuilds the rows from the selected tab's list, selects the first row and shows its details
     * after the delay.
     */
    public final void resetView() {
        titleView.reset();
        if (contentView != null)
            contentView.reset();
        refreshItems();
        restartTimer();
    }

    /** Adds one row per item of the selected list. */
    protected void refreshItems() {
        Vector items = getItemList();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Item item = (Item) items.elementAt(i);
            titleView.addLine(item.getPrefix() + item.getSuffix());
        }
    }

    /** Shows the selected item's details once the selection has rested for 200 ms. */
    protected final void restartTimer() {
        delayTimer.start(200);
    }

    /** Fills the detail panel for the selected item. */
    protected void confirmSelection() {
        if (contentView == null)
            return;

        contentView.reset();
        Item item = getSelectedItem();
        if (item == null)
            return;
        if (item.isEquipment())
            Tips.showItem(contentView, (Equipment) item);
        else
            contentView.addLine(item.getPrefix() + item.getSuffix());
    }

    /** The left soft key: label and the width the blinking label is drawn with. */
    protected final void setButtonLabel(String label) {
        setLeftLabel(label);
        labelWidth = Colors.font.stringWidth(label);
    }

    /** Called when a row is activated. */
    protected void onItemSelected(Item item) {
    }

    /** Confirms the selected row, as activating it does. */
    protected void onConfirm() {
        Item item = getSelectedItem();
        if (item != null)
            onItemSelected(item);
    }

    /** The left soft key's action; true when it was handled. */
    protected boolean runAction() {
        onConfirm();
        return true;
    }

    /** Closes this window once its parent has taken the choice, and refreshes the parent. */
    protected final void refreshPanel() {
        dismiss();
        parent2.refresh();
    }

    @Override
    protected boolean handleLeftAction() {
        return runAction();
    }

    @Override
    protected void onUpdate() {
        if (delayTimer.isExpired()) {
            delayTimer.stop();
            confirmSelection();
        }
    }

    /** Moving on the rows hides the details until the selection rests; a new tab rebuilds the rows. */
    @Override
    protected void onChildSelected(Widget w) {
        if (w == titleView) {
            if (contentView != null)
                contentView.reset();
            restartTimer();
        } else if (w == listView) {
            resetView();
        }
    }

    @Override
    protected void onChildDetached(Widget w) {
        if (w == titleView) {
            Item item = getSelectedItem();
            if (item != null)
                onItemSelected(item);
        }
    }
}
