/**
 * Breaks a byte string into display lines that fit a pixel width, using glyph widths from
 * CasinoCanvas and treating a separator byte, ';' by default, as a forced break. setText expands
 * %d and %s placeholders, runs layoutLines once to count lines, sizes lines and lineWidths, then
 * runs it again to fill them. The scroll methods derive page figures from lineCount and maxHeight.
 * reset drops the layout, and lastLine records the DataLoader line last fed in so getText can skip
 * repeats.
 */
public final class TextRenderer
{
    public TextRenderer()
    {
        lineWidths = null;
        mode = 0;
        lineCount = 0;
        maxWidth = 0;
        maxHeight = 0;
        currentWidth = 0;
        wordWidth = 0;
        lastLine = -1;
        setSeparator(';');
    }

    /**
     * Clears only when a layout exists; clearLastLine also forgets the remembered source line.
     */
    public final void reset(boolean clearLastLine)
    {
        if(lines != null)
        {
            starts = null;
            lines = null;
            lineWidths = null;
            currentWidth = 0;
            lineCount = 0;
        }
        if(clearLastLine)
            lastLine = -1;
    }

    public final byte[][] setText(byte text[], int width, int height, int intArgs[], String textArgs[])
    {
        // Mode 0 rejects null text; mode 2 reuses an existing layout and ignores the new text.
        if(mode == 0 && text == null)
            return null;
        if(mode == 2 && starts != null)
        {
            return lines;
        } else
        {
            // A page holds height / (fontHeight + 4) lines; height 80 with fontHeight 16 gives 4.
            linesPerPage = height / (CasinoCanvas.fontHeight + 4);
            maxWidth = width;
            maxHeight = height;
            // The first pass only counts, so the arrays can be sized before the second pass fills
            // them with the same breaks.
            lineCount = layoutLines(text, intArgs, textArgs, false);
            if(lineCount <= 0)
                return null;
            lines = new byte[lineCount][];
            starts = new int[lineCount];
            lineWidths = new int[lineCount];
            layoutLines(text, intArgs, textArgs, true);
            return lines;
        }
    }

    /**
     * Walks the expanded text word by word, adding glyph widths to currentWidth. It closes a line
     * at a separator, on overflow, on an exact fit or at the end of the text. With store false it
     * only counts; with store true it fills lines and lineWidths, so both passes must make the
     * same decisions.
     */
    private int layoutLines(byte text[], int intArgs[], String textArgs[], boolean store)
    {
        int pos = 0;
        int lineLength = 0;
        int stored = 0;
        int wordLength = 0;
        int count = 0;
        byte expanded[] = null;
        if(intArgs != null || textArgs != null)
        {
            int argCounts[] = new int[2];
            for(int j1 = 0; j1 < text.length - 1; j1++)
                if(text[j1] == 37 && text[j1 + 1] == 100)
                    argCounts[0]++;
                else if(text[j1] == 37 && text[j1 + 1] == 115)
                    argCounts[1]++;

            if(argCounts[0] > 0 || argCounts[1] > 0)
            {
                int argLength = 0;
                int out = 0;
                argCounts[0] = 0;
                argCounts[1] = 0;
                if(intArgs != null)
                {
                    argCounts[0] = intArgs.length;
                    for(int k2 = 0; k2 < argCounts[0]; k2++)
                        argLength += DataLoader.digitCount(intArgs[k2]);

                }
                if(textArgs != null)
                {
                    argCounts[1] = textArgs.length;
                    for(int l2 = 0; l2 < textArgs.length; l2++)
                        argLength += textArgs[l2].getBytes().length;

                }
                // Each placeholder's two bytes are replaced by its value: "Win %d" with 250
                // becomes the 7 bytes "Win 250".
                expanded = new byte[argLength + (text.length - (2 * argCounts[0] + 2 * argCounts[1]))];
                argCounts[0] = 0;
                argCounts[1] = 0;
                for(int i3 = 0; i3 < text.length; i3++)
                {
                    if(text[i3] == 37 && i3 + 1 < text.length && text[i3 + 1] == 100)
                    {
                        System.arraycopy(DataLoader.toDigits(intArgs[argCounts[0]]), 0, expanded, out, DataLoader.digitCount(intArgs[argCounts[0]]));
                        i3++;
                        out += DataLoader.digitCount(intArgs[argCounts[0]]);
                        argCounts[0]++;
                    } else
                    if(text[i3] == 37 && i3 + 1 < text.length && text[i3 + 1] == 115)
                    {
                        System.arraycopy(textArgs[argCounts[1]].getBytes(), 0, expanded, out, textArgs[argCounts[1]].getBytes().length);
                        i3++;
                        out += textArgs[argCounts[1]].getBytes().length;
                        argCounts[1]++;
                    } else
                    {
                        expanded[out] = text[i3];
                        out++;
                    }
                }

            } else
            {
                expanded = text;
            }
        } else
        {
            expanded = text;
        }
        int length = expanded.length;
        for(currentWidth = 0; pos <= length;)
        {
            wordLength = measureWord(expanded, pos);
            // A separator within the width ends the line there, including any pending words; the
            // separator byte itself is skipped.
            if(wordLength >= 10000 && currentWidth <= maxWidth)
            {
                wordLength -= 10000;
                // An empty word before the separator is not emitted when the line total is a
                // nonzero multiple of linesPerPage.
                if(store && (stored == 0 || (stored % linesPerPage) != 0 || wordLength != 0))
                {
                    lines[stored] = new byte[lineLength + wordLength];
                    System.arraycopy(expanded, pos - lineLength, lines[stored], 0, lineLength + wordLength);
                    lineWidths[stored] = currentWidth - 1;
                    stored++;
                } else
                if(count == 0 || (count % linesPerPage) != 0 || wordLength != 0)
                {
                    count++;
                }
                pos += wordLength + 1;
                lineLength = 0;
                currentWidth = 0;
            } else
            if(currentWidth > maxWidth && lineLength == 0)
            {
                // A single word wider than the line keeps only as many bytes as fit at fontWidth +
                // 1 pixels each and drops the rest; maxWidth 60 with fontWidth 5 keeps 10 bytes.
                int skip = wordLength >= 10000 ? wordLength - 10000 : wordLength;
                if(store)
                {
                    lines[stored] = new byte[maxWidth / (CasinoCanvas.fontWidth + 1)];
                    System.arraycopy(expanded, pos, lines[stored], 0, maxWidth / (CasinoCanvas.fontWidth + 1));
                    lineWidths[stored] = currentWidth - 1;
                    stored++;
                } else
                {
                    count++;
                }
                pos += skip + 1;
                lineLength = 0;
                currentWidth = 0;
            } else
            if(currentWidth > maxWidth)
            {
                // The overflowing word is left out and pos is not advanced, so the word is
                // measured again at the start of the next line; its width is subtracted from the
                // stored width.
                if(store)
                {
                    lines[stored] = new byte[lineLength];
                    System.arraycopy(expanded, pos - lineLength, lines[stored], 0, lineLength);
                    lineWidths[stored] = currentWidth - wordWidth - 1;
                    stored++;
                } else
                {
                    count++;
                }
                lineLength = 0;
                currentWidth = 0;
            } else
            if(currentWidth == maxWidth || currentWidth + CasinoCanvas.fontGlyphWidths[0] == maxWidth || pos + wordLength >= length)
            {
                if(store)
                {
                    lines[stored] = new byte[lineLength + wordLength];
                    System.arraycopy(expanded, pos - lineLength, lines[stored], 0, lineLength + wordLength);
                    lineWidths[stored] = currentWidth - 1;
                    stored++;
                } else
                {
                    count++;
                }
                pos += wordLength + 1;
                lineLength = 0;
                currentWidth = 0;
            } else
            {
                // Otherwise the word and its space join the pending line.
                pos += wordLength + 1;
                lineLength += wordLength + 1;
            }
        }

        return count;
    }

    // Returns the word length; a value of 10000 or more marks a stop at the separator.
    private int measureWord(byte text[], int start)
    {
        boolean inWord = true;
        int pos = start;
        wordWidth = 0;
        while(inWord)
        {
            if(pos >= text.length)
                return pos - start;
            int glyph;
            // Bytes below 128 map to glyph byte - 32 and higher bytes to their unsigned value -
            // 64; 'A' is glyph 33 and 0xC0 is glyph 128.
            if(text[pos] < 0)
                glyph = (text[pos] + 256) - 64;
            else
                glyph = text[pos] - 32;
            if(text[pos] == 32)
            {
                // A space adds its width and ends the word, but is not counted in the returned
                // length.
                if(CasinoCanvas.fontMode == 1)
                {
                    currentWidth += CasinoCanvas.largeGlyphWidths[glyph] + 1;
                    wordWidth += CasinoCanvas.largeGlyphWidths[glyph] + 1;
                } else
                {
                    currentWidth += CasinoCanvas.fontGlyphWidths[glyph] + 1;
                    wordWidth += CasinoCanvas.fontGlyphWidths[glyph] + 1;
                }
                inWord = false;
                continue;
            }
            // The separator adds no width.
            if(hasSeparator && text[pos] == separator)
                return (pos - start) + 10000;
            if(CasinoCanvas.fontMode == 1)
            {
                currentWidth += CasinoCanvas.largeGlyphWidths[glyph] + 1;
                wordWidth += CasinoCanvas.largeGlyphWidths[glyph] + 1;
            } else
            {
                currentWidth += CasinoCanvas.fontGlyphWidths[glyph] + 1;
                wordWidth += CasinoCanvas.fontGlyphWidths[glyph] + 1;
            }
            pos++;
        }
        return pos - start;
    }

    private void setSeparator(char newSeparator)
    {
        hasSeparator = true;
        separator = newSeparator;
    }

    /**
     * Gives the last page index: lineCount / visible lines, less one on an exact multiple; 10
     * lines with 4 visible give 2, and 8 lines give 1.
     */
    public final int getMaxScroll(int lineGap)
    {
        if(lines == null)
            return 0;
        else
            return lineCount / getVisibleLines(lineGap) + ((lineCount % getVisibleLines(lineGap) == 0) ? -1 : 0);
    }

    /**
     * Lines beyond one screen, plus one; when everything fits it returns -1. 10 lines with 4
     * visible give 7.
     */
    public final int getScrollPositions(int lineGap)
    {
        if(lines == null)
            return 0;
        int hidden = lineCount - getVisibleLines(lineGap);
        if(hidden <= 0)
            hidden = -2;
        return hidden + 1;
    }

    /**
     * maxHeight 80 with fontHeight 16 and lineGap 4 shows 4 lines.
     */
    public final int getVisibleLines(int lineGap)
    {
        if(lines == null)
            return 0;
        else
            return maxHeight / (CasinoCanvas.fontHeight + lineGap);
    }

    /**
     * Only tested for null, by setText's mode 2 check.
     */
    public int starts[] = null;
    /**
     * Each width is the summed glyph advances minus 1.
     */
    public int lineWidths[];
    public byte lines[][] = null;
    public int lineCount;
    public int maxWidth;
    public int maxHeight;
    public int currentWidth;
    public int wordWidth;
    public int linesPerPage;
    /**
     * The DataLoader line last given to this renderer, or -1 for none.
     */
    public int lastLine;
    public int mode;
    private char separator;
    private boolean hasSeparator;
}
