import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Reusable word-wrapping, scrollable text viewport.
public final class TextBox {

    // Font and geometry
    private Font font;
    private int lineWidth;
    private int boxWidth;
    private int boxHeight;
    /**
     * Rows per page, set by updateLayout; it is also the height of the scroll window.
     */
    public  int visibleLines;

    // Wrap state
    private String text;
    private int textLength;
    private int pageCount;
    /**
     * pageStarts[p] is the first row of page p; page p covers rows pageStarts[p] up to
     * pageStarts[p+1].
     */
    private int[] pageStarts;
    /**
     * Pairs per row r: rowBounds[2r] is the index of its first char and rowBounds[2r+1] its last,
     * inclusive.
     */
    private int[] rowBounds;

    // Wrap cursors
    private int curLineWidth;
    private int wordLength;
    private int wordWidth;
    private int charPos;
    /**
     * Counts rows in the current page; the page closes when it reaches visibleLines.
     */
    private int rowsInPage;
    public  int totalRows;
    private int rowBoundIndex;
    private int pageStartIndex;

    // Scroll state
    public  int scrollPos;

    public TextBox() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        setSize(320, 240);
    }

    // Recomputes line width and visible rows after a size change, then re-wraps the current text.
    private void updateLayout() {
        // A box this small keeps the previous lineWidth and visibleLines.
        if (boxWidth < 24
                || boxHeight < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        lineWidth    = boxWidth - 4;
        // Example: 320x240 with a 14-pixel font gives lineWidth 316 and 238 / 14 = 17 rows.
        visibleLines = (boxHeight - 2) / font.getHeight();
        if (text != null) {
            setText(text);
        }
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final void setSize(int w, int h) {
        boxWidth  = w;
        boxHeight = h;
        updateLayout();
    }

    // Terminates the current line and resets the per-line width accumulator.
    private void breakLine(int offset) {
        rowsInPage++;
        curLineWidth = 0;
        // Ends this row and opens the next one at charPos + 1; offset 1 drops the two chars "/n"
        // from the row's end.
        rowBounds[++rowBoundIndex] = (charPos - (offset << 1));
        rowBounds[++rowBoundIndex] = (charPos + 1);
        if (rowsInPage == visibleLines) {
            pageCount++;
            totalRows += rowsInPage;
            pageStarts[++pageStartIndex] = totalRows;
            rowsInPage = 0;
        }
    }

    // Wraps 'text' into lines that fit 'lineWidth' pixels.
    public final void setText(String text) {
        String token;

        this.text     = text;
        textLength    = text.length();
        // An empty string leaves no rows and one empty page; a null string throws.
        if (textLength == 0) {
            pageStarts = new int[2];
            pageCount  = 0;
            totalRows  = 0;
            scrollPos  = 0;
            return;
        }
        pageStarts    = new int[textLength + 1];
        rowBounds      = new int[textLength << 1];
        charPos       = 0;
        wordLength    = 0;
        wordWidth     = 0;
        curLineWidth  = 0;
        rowsInPage   = 0;
        totalRows     = 0;
        scrollPos     = 0;
        pageStartIndex = 0;
        rowBoundIndex  = 0;
        pageStarts[pageStartIndex] = 0;
        rowBounds[rowBoundIndex]     = 0;
        pageCount     = 0;

        while (charPos < textLength) {
            token = text.substring(charPos, charPos + 1);
            // Single-char compare: anything from 'A' to 'z', including the ASCII signs between 'Z'
            // and 'a', counts as a word char; spaces, digits and other signs are measured one at a
            // time.
            if (token.compareTo("A") < 0
                    || token.compareTo("z") > 0) {

                // Escape codes: "/n" newline, "/p" page break, otherwise a literal '/'.
                if (token.equals("/")) {
                    charPos++;
                    if (charPos < textLength) {
                        token = text.substring(charPos, charPos + 1);
                        if (token.equals("n")) {
                            // An escape as the last two chars closes no row; stepping back onto
                            // '/' makes the final row end before it.
                            if (charPos == textLength - 1) { charPos--; break; }
                            breakLine(1);
                        } else if (token.equals("p")) {
                            if (charPos == textLength - 1) { charPos--; break; }
                            // A page break closes the row and the page at once, whatever the row
                            // count.
                            rowsInPage++;
                            curLineWidth = 0;
                            rowBounds[++rowBoundIndex] = (charPos - 2);
                            rowBounds[++rowBoundIndex] = (charPos + 1);
                            pageCount++;
                            totalRows += rowsInPage;
                            pageStarts[++pageStartIndex] = totalRows;
                            rowsInPage = 0;
                        } else {
                            // Steps back onto the '/' so it is measured as a literal; the
                            // increment below moves past it again.
                            charPos--;
                            curLineWidth = curLineWidth + font.stringWidth("/");
                            if (curLineWidth >= lineWidth) {
                                if (curLineWidth > lineWidth) charPos--;
                                breakLine(0);
                            }
                        }
                        charPos++;
                    }
                    continue;
                }

                // Regular character.
                curLineWidth += font.stringWidth(token);
                if (curLineWidth >= lineWidth) {
                    // A char that overflows goes to the next row: the row ends before it, and the
                    // increment below lands back on it with width 0. A char that fits exactly
                    // stays on this row.
                    if (curLineWidth > lineWidth) charPos--;
                    breakLine(0);
                }
                charPos++;

            } else {
                // Alphabetic word token: measure it as a whole.
                wordLength = 1;
                while (charPos + wordLength < textLength
                        && text.substring(charPos + wordLength, charPos + wordLength + 1)
                                .compareTo("A") >= 0
                        && text.substring(charPos + wordLength, charPos + wordLength + 1)
                                .compareTo("z") <= 0) {
                    wordLength++;
                }
                wordWidth = font.substringWidth(text, charPos, wordLength);

                if (wordWidth > lineWidth) {
                    // Word wider than the box: place one character at a time.
                    for (int i = 0; i < wordLength; i++) {
                        token     = text.substring(charPos, charPos + 1);
                        wordWidth = font.stringWidth(token);
                        if (curLineWidth + wordWidth > lineWidth) {
                            // The row ends before this char, which opens the next row.
                            charPos--;
                            breakLine(0);
                            charPos++;
                            curLineWidth = wordWidth;
                        } else {
                            curLineWidth += wordWidth;
                        }
                        charPos++;
                    }
                } else if (curLineWidth + wordWidth > lineWidth) {
                    // Word does not fit the rest of this line: start it on the next one.
                    charPos--;
                    breakLine(0);
                    charPos     += wordLength + 1;
                    curLineWidth = wordWidth;
                } else {
                    charPos     += wordLength;
                    curLineWidth += wordWidth;
                }
            }
        }

        // Closes the unfinished last row and page; the +1 counts that row in totalRows.
        if (rowsInPage != 0 || curLineWidth != 0) {
            pageCount++;
            totalRows += rowsInPage + 1;
            rowBounds[++rowBoundIndex]       = (charPos - 1);
            pageStarts[++pageStartIndex]   = totalRows;
        }
    }

    // Pages

    public final int getPageCount() {
        // Reports at least one page even when nothing was wrapped.
        return Math.max(1, pageCount);
    }

    // Scrolling

    public final boolean canScrollUp() {
        if (scrollPos > 0) return true;
        return false;
    }

    public final void scrollUp() {
        if (scrollPos > 0) scrollPos--;
    }

    public final boolean canScrollDown() {
        // The range is negative when all rows fit, so no scrolling happens then.
        if (scrollPos < totalRows - visibleLines) return true;
        return false;
    }

    public final void scrollDown() {
        if (scrollPos < totalRows - visibleLines) scrollPos++;
    }

    public final int getScrollRange() {
        return totalRows - visibleLines;
    }

    // Paint

    public final void paint(Graphics g, int left, int top, int color, int page, boolean wrap, int anchor) {
        g.setClip(0, 0, 320, 240);
        g.setFont(font);

        if (wrap) {
            // page must be below getPageCount(); rows here are spaced one pixel wider than in
            // scroll mode.
            int pageRows = pageStarts[page + 1] - pageStarts[page];
            for (int i = 0; i < pageRows; i++) {
                String row = text.substring(
                        rowBounds[(i + pageStarts[page]) << 1],
                        rowBounds[((i + pageStarts[page]) << 1) + 1] + 1);
                drawLine(g, row, left, top + i * (font.getHeight() + 1), anchor, color);
            }
        } else {
            // Scroll mode draws up to visibleLines rows, starting at scrollPos.
            int rows = (totalRows < visibleLines) ? totalRows : visibleLines;
            for (int i = scrollPos; i < scrollPos + rows; i++) {
                String row = text.substring(rowBounds[i << 1], rowBounds[(i << 1) + 1] + 1);
                drawLine(g, row, left, top + (i - scrollPos) * font.getHeight(), anchor, color);
            }
        }
    }

    // Paints one line in the given color at (x, y).
    private static void drawLine(Graphics g, String line, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(line, x, y, anchor);
    }
}
