package unnamed;

/** One wrapped line of a text: its characters [start, start + len) drawn at x, width pixels wide. */
public final class TextLine {
    /** An empty line; as the first line it means the text starts on the next line. */
    public static final TextLine EMPTY = new TextLine(0, 0, 0, 0);

    public int start, len, x, width;

    public TextLine(int start, int len, int x, int width) {
        this.start = start;
        this.len = len;
        this.x = x;
        this.width = width;
    }

    public final int length() {
        return this.len;
    }
}
