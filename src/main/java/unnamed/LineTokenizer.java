/*
 * Splits text into tokens separated by runs of any characters in delims; null text counts as
 * empty.
 */
package unnamed;

public final class LineTokenizer {
    private final String text;
    private final String delims;
    private int pos;

    public LineTokenizer(String text, String delims) {
        this.text = (text == null) ? "" : text;
        this.delims = delims;
        skipDelims();
    }

    private void skipDelims() {
        while (this.pos < this.text.length() && this.delims.indexOf(this.text.charAt(this.pos)) >= 0) {
            this.pos++;
        }
    }

    public final boolean hasMoreElements() {
        return this.pos < this.text.length();
    }

    public final String nextToken() {
        int start = this.pos;
        while (this.pos < this.text.length() && this.delims.indexOf(this.text.charAt(this.pos)) < 0) {
            this.pos++;
        }
        String token = this.text.substring(start, this.pos);
        // Skipping the run here makes hasMoreElements false after the last token: "a,,b," with ","
        // yields "a", then "b", then stops.
        skipDelims();
        return token;
    }
}
