package pmsj.work.data;

import java.io.DataInputStream;

/** Receives text typed in the system edit dialog (MessageView) and the editor's input state. */
public interface InputHandler {
    void readState(DataInputStream dis);

    void setInputText(String input, int type);

    void onTypeChanged(int direction);
}
