package pmsj.work.panel;

import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.TextPanel;

/** Window 1: the dialog box with a message, an optional text field and an OK and a back key. */
public final class TextDialog extends Screen {
    /** Message text (1001). */
    private TextPanel message;
    /** Text field (1002), shown only after setContent. */
    private TextEditor input;
    /** Dialog id handed back to the parent with the answer. */
    private int slot;
    /** Largest number the field hands back in number mode. */
    private int maxNumber = Integer.MAX_VALUE;

    @Override
    protected void init() {
        addFlag((byte) 32);
        message = (TextPanel) findWidget(1001);
        input = (TextEditor) findWidget(1002);
        input.setVisible(false);
        setLeftLabel("\u786e\u5b9a");
    }

    public final void init(int slot, String text) {
        this.slot = slot;
        message.reset();
        message.addSplitLines(text);
    }

    /**
     * Shows the text field: maxLength characters at most, title for the system input box, mode as
     * TextEditor.setMode (2 = number), text as the starting text.
     */
    public final void setContent(int maxLength, String title, int mode, String text) {
        input.setMaxLength(maxLength);
        input.setTitle(title);
        input.setMode(mode);
        input.setCaption(text);
        input.setVisible(true);
        selectById(input.index);
    }

    public final void setLabels(String okLabel, String backLabel) {
        setLeftLabel(okLabel);
        setRightLabel(backLabel);
    }

    /**
     * Caps the number typed in number mode: a larger number is handed back as max.
     */
    public final void handleKeyAction(int max) {
        maxNumber = max;
    }

    /**
     * OK. A text dialog hands its text to the parent and stays open when the parent refuses it. A
     * plain dialog closes first, so a dialog the parent opens in onConfirm is kept.
     */
    @Override
    protected boolean handleLeftAction() {
        if (input.isVisible()) {
            String text = input.getCaption();
            if (input.getNumber() > maxNumber)
                text = String.valueOf(maxNumber);
            if (parent2.acceptText(slot, text))
                dismiss();
        } else {
            dismiss();
            parent2.onConfirm(slot);
        }
        return true;
    }

    /**
     * Back, the second button: closes the dialog and tells the parent.
     */
    @Override
    protected void onBackKey() {
        dismiss();
        parent2.onAltAction(slot);
    }
}
