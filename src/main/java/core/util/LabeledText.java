package core.util;

/**
 * A label followed by its value, as one line of text.
 */
public class LabeledText {
    private final String label;
    private final Object value;

    public LabeledText(String label, int value) {
        this(label, String.valueOf(value));
    }

    public LabeledText(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public String toString() {
        return label + value;
    }
}
