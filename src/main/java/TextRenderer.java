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

    public final void reset(boolean flag)
    {
        if(lines != null)
        {
            starts = null;
            lines = null;
            lineWidths = null;
            currentWidth = 0;
            lineCount = 0;
        }
        if(flag)
            lastLine = -1;
    }

    public final byte[][] setText(byte abyte0[], int i, int j, int ai[], String as[])
    {
        if(mode == 0 && abyte0 == null)
            return null;
        if(mode == 2 && starts != null)
        {
            return lines;
        } else
        {
            linesPerPage = j / (CasinoCanvas.fontHeight + 4);
            maxWidth = i;
            maxHeight = j;
            lineCount = layoutLines(abyte0, ai, as, false);
            if(lineCount <= 0)
                return null;
            lines = new byte[lineCount][];
            starts = new int[lineCount];
            lineWidths = new int[lineCount];
            layoutLines(abyte0, ai, as, true);
            return lines;
        }
    }

    private int layoutLines(byte abyte0[], int ai[], String as[], boolean flag)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        byte abyte1[] = null;
        if(ai != null || as != null)
        {
            int ai1[] = new int[2];
            int j1 = 0;
            for(j1 = 0; j1 < abyte0.length - 1; j1++)
                if(abyte0[j1] == 37 && abyte0[j1 + 1] == 100)
                    ai1[0]++;
                else if(abyte0[j1] == 37 && abyte0[j1 + 1] == 115)
                    ai1[1]++;

            if(ai1[0] > 0 || ai1[1] > 0)
            {
                int k1 = 0;
                int l1 = 0;
                ai1[0] = 0;
                ai1[1] = 0;
                if(ai != null)
                {
                    ai1[0] = ai.length;
                    for(int k2 = 0; k2 < ai1[0]; k2++)
                        k1 += DataLoader.digitCount(ai[k2]);

                }
                if(as != null)
                {
                    ai1[1] = as.length;
                    for(int l2 = 0; l2 < as.length; l2++)
                        k1 += as[l2].getBytes().length;

                }
                abyte1 = new byte[k1 + (abyte0.length - (2 * ai1[0] + 2 * ai1[1]))];
                ai1[0] = 0;
                ai1[1] = 0;
                for(int i3 = 0; i3 < abyte0.length; i3++)
                {
                    if(abyte0[i3] == 37 && i3 + 1 < abyte0.length && abyte0[i3 + 1] == 100)
                    {
                        System.arraycopy(DataLoader.toDigits(ai[ai1[0]]), 0, abyte1, l1, DataLoader.digitCount(ai[ai1[0]]));
                        i3++;
                        l1 += DataLoader.digitCount(ai[ai1[0]]);
                        ai1[0]++;
                    } else
                    if(abyte0[i3] == 37 && i3 + 1 < abyte0.length && abyte0[i3 + 1] == 115)
                    {
                        System.arraycopy(as[ai1[1]].getBytes(), 0, abyte1, l1, as[ai1[1]].getBytes().length);
                        i3++;
                        l1 += as[ai1[1]].getBytes().length;
                        ai1[1]++;
                    } else
                    {
                        abyte1[l1] = abyte0[i3];
                        l1++;
                    }
                }

            } else
            {
                abyte1 = abyte0;
            }
        } else
        {
            abyte1 = abyte0;
        }
        int i2 = abyte1.length;
        for(currentWidth = 0; i <= i2;)
        {
            l = measureWord(abyte1, i);
            if(l >= 10000 && currentWidth <= maxWidth)
            {
                l -= 10000;
                if(flag && (k == 0 || (k % linesPerPage) != 0 || l != 0))
                {
                    lines[k] = new byte[j + l];
                    System.arraycopy(abyte1, i - j, lines[k], 0, j + l);
                    lineWidths[k] = currentWidth - 1;
                    k++;
                } else
                if(i1 == 0 || (i1 % linesPerPage) != 0 || l != 0)
                {
                    i1++;
                }
                i += l + 1;
                j = 0;
                currentWidth = 0;
            } else
            if(currentWidth > maxWidth && j == 0)
            {
                int j2 = l >= 10000 ? l - 10000 : l;
                if(flag)
                {
                    lines[k] = new byte[maxWidth / (CasinoCanvas.fontWidth + 1)];
                    System.arraycopy(abyte1, i, lines[k], 0, maxWidth / (CasinoCanvas.fontWidth + 1));
                    lineWidths[k] = currentWidth - 1;
                    k++;
                } else
                {
                    i1++;
                }
                i += j2 + 1;
                j = 0;
                currentWidth = 0;
            } else
            if(currentWidth > maxWidth)
            {
                if(flag)
                {
                    lines[k] = new byte[j];
                    System.arraycopy(abyte1, i - j, lines[k], 0, j);
                    lineWidths[k] = currentWidth - wordWidth - 1;
                    k++;
                } else
                {
                    i1++;
                }
                j = 0;
                currentWidth = 0;
            } else
            if(currentWidth == maxWidth || currentWidth + CasinoCanvas.fontGlyphWidths[0] == maxWidth || i + l >= i2)
            {
                if(flag)
                {
                    lines[k] = new byte[j + l];
                    System.arraycopy(abyte1, i - j, lines[k], 0, j + l);
                    lineWidths[k] = currentWidth - 1;
                    k++;
                } else
                {
                    i1++;
                }
                i += l + 1;
                j = 0;
                currentWidth = 0;
            } else
            {
                i += l + 1;
                j += l + 1;
            }
        }

        return i1;
    }

    // Returns the word length; a value of 10000 or more marks a stop at the separator.
    private int measureWord(byte abyte0[], int i)
    {
        boolean flag = true;
        int j = i;
        wordWidth = 0;
        while(flag)
        {
            if(j >= abyte0.length)
                return j - i;
            int k;
            if(abyte0[j] < 0)
                k = (abyte0[j] + 256) - 64;
            else
                k = abyte0[j] - 32;
            if(abyte0[j] == 32)
            {
                if(CasinoCanvas.fontMode == 1)
                {
                    currentWidth += CasinoCanvas.largeGlyphWidths[k] + 1;
                    wordWidth += CasinoCanvas.largeGlyphWidths[k] + 1;
                } else
                {
                    currentWidth += CasinoCanvas.fontGlyphWidths[k] + 1;
                    wordWidth += CasinoCanvas.fontGlyphWidths[k] + 1;
                }
                flag = false;
                continue;
            }
            if(hasSeparator && abyte0[j] == separator)
                return (j - i) + 10000;
            if(CasinoCanvas.fontMode == 1)
            {
                currentWidth += CasinoCanvas.largeGlyphWidths[k] + 1;
                wordWidth += CasinoCanvas.largeGlyphWidths[k] + 1;
            } else
            {
                currentWidth += CasinoCanvas.fontGlyphWidths[k] + 1;
                wordWidth += CasinoCanvas.fontGlyphWidths[k] + 1;
            }
            j++;
        }
        return j - i;
    }

    private void setSeparator(char c1)
    {
        hasSeparator = true;
        separator = c1;
    }

    public final int getMaxScroll(int i)
    {
        if(lines == null)
            return 0;
        else
            return lineCount / getVisibleLines(i) + ((lineCount % getVisibleLines(i) == 0) ? -1 : 0);
    }

    public final int getScrollPositions(int i)
    {
        if(lines == null)
            return 0;
        int j = lineCount - getVisibleLines(i);
        if(j <= 0)
            j = -2;
        return j + 1;
    }

    public final int getVisibleLines(int i)
    {
        if(lines == null)
            return 0;
        else
            return maxHeight / (CasinoCanvas.fontHeight + i);
    }

    public int starts[] = null;
    public int lineWidths[];
    public byte lines[][] = null;
    public int lineCount;
    public int maxWidth;
    public int maxHeight;
    public int currentWidth;
    public int wordWidth;
    public int linesPerPage;
    public int lastLine;
    public int mode;
    private char separator;
    private boolean hasSeparator;
}
