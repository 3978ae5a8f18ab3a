package sdk.text.format.spec;

/**
 * One format instruction for a piece of text: the text itself, whether it is shown back to front,
 * bold and italic flags, a spacing code (L, C or D) and a colour code (R, G, B or K).
 */
public class FormatSpec {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String text;
    private final boolean reversed;
    private final boolean bold;
    private final boolean italic;
    /**
     * These are single chars compared as they stand, so the codes are the exact letters listed.
     */
    private final char spacingCode;
    private final char colorCode;

    /**
     * Values are stored as given and nothing is checked here. The text may be null, and an
     * unlisted spacing or colour code reaches the getters unchanged.
     */
    public FormatSpec(String text, boolean reversed, boolean bold, boolean italic, char spacingCode, char colorCode) {
        this.text = text;
        this.reversed = reversed;
        this.bold = bold;
        this.italic = italic;
        this.spacingCode = spacingCode;
        this.colorCode = colorCode;
    }

    /**
     * @return the text to show
     */
    public String getText() {
        return text;
    }

    /**
     * @return true when the text is shown back to front
     */
    public boolean isReversed() {
        return reversed;
    }

    /**
     * @return true when the text is bold
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * @return true when the text is italic
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * @return the spacing code: 'L', 'C' or 'D'; any other value keeps the inherited spacing
     */
    public char getSpacingCode() {
        return spacingCode;
    }

    /**
     * @return the colour code: 'R', 'G', 'B' or 'K'; any other value keeps the inherited colour
     */
    public char getColorCode() {
        return colorCode;
    }
}
