/*
 * A text Pair: writePair sends its toString with tag 4, and intValue reads it as a number.
 */
package core.util;

public class StringValue extends Pair {
    private String text;

    public StringValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEmpty() {
        return text == null || text.length() == 0;
    }

    /**
     * The text read as a decimal number, 0 when it is not one.
     */
    public int intValue() {
        try {
            // trim lets " 42 " parse as 42. A null text throws inside the try, so it also gives 0.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        text = String.valueOf(value);
    }

    public String toString() {
        // Null text reads as empty, so callers of toString always get a non-null string.
        return text == null ? "" : text;
    }
}
