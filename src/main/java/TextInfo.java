/**
 * Holds three display strings: label, hint and tooltip.
 */
public final class TextInfo {
    public String label;
    public String hint;
    public String tooltip;
}
