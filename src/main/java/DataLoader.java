import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class DataLoader
{
    public DataLoader()
    {
        imagePaths = (new String[] {
            "/img/font", "/img/mainMenu", "/img/gameMain", "/img/sprite", "/img/tileSet_0", "/img/tileSet_1", "/img/tileSet_2", "/img/structure_0", "/img/structure_1", "/img/structure_2", 
            "/img/machine_0", "/img/machine_1", "/img/machine_2", "/img/object", "/img/machineEffect_0", "/img/machineEffect_1", "/img/machineEffect_2", "/img/structureEffect_0", "/img/structureEffect_1", "/img/structureEffect_2", 
            "/img/event", "/img/logo", "/img/stage", "/img/lfont"
        });
    }

    public final void init(int i, int j, int k, int l)
    {
        data = new byte[k][];
        tables = new int[k][];
        lineCounts = new int[k];
        dataLengths = new int[k];
        valueCapacities = new int[k];
        positions = new int[k];
        defaultValue = l;
    }

    public final void allocTextSlot(int i, int j, int k)
    {
        data[i] = null;
        data[i] = new byte[j];
        valueCapacities[i] = k;
        tables[i] = null;
        tables[i] = new int[valueCapacities[i]];
    }

    public final void unload(int i)
    {
        data[i] = null;
        tables[i] = null;
    }

    public final void loadText(String s, int i)
    {
        InputStream inputstream = null;
        try
        {
            inputstream = getClass().getResourceAsStream(s);
            int j;
            for(dataLengths[i] = 0; (j = inputstream.read(data[i], dataLengths[i], data[i].length - dataLengths[i])) > 0;)
                dataLengths[i] += j;
            data[i][dataLengths[i]] = 0;
        }
        catch(Exception exception) { }
        close(inputstream);
        countLines(i);
        positions[i] = 0;
    }

    public final int loadValues(int i, int j, TextRenderer textwrapper)
    {
        if(textwrapper != null)
            textwrapper.reset(true);
        int k = 0;
        for(int l = 0; l < valueCapacities[j]; l++)
            tables[j][l] = defaultValue;

        positions[j] = findTag(i, j);
        if(positions[j] == -1)
        {
            positions[j] = 0;
            return -1;
        }
        for(; seekChar('+', j); k++)
            tables[j][k] = parseNumber(positions[j], j);

        positions[j] += 2;
        return k;
    }

    public final byte[] getText(int i, int j, TextRenderer textwrapper)
    {
        byte abyte0[] = null;
        if(textwrapper != null)
        {
            if(textwrapper.lastLine != -1 && textwrapper.lastLine == j)
                return null;
            textwrapper.reset(false);
            textwrapper.lastLine = j;
        }
        int k = positions[i];
        int l = 0;
        int i1;
        for(i1 = positions[i]; k < dataLengths[i]; k++)
            if(data[i][k] == 60)
                return null;
            else if(data[i][k] == 13)
            {
                if(l == j)
                {
                    abyte0 = new byte[k - i1];
                    System.arraycopy(data[i], i1, abyte0, 0, k - i1);
                    break;
                }
                l++;
                i1 = k + 2;
            }

        return abyte0;
    }

    private void countLines(int i)
    {
        lineCounts[i] = 0;
        for(int j = 0; j < dataLengths[i]; j++)
            if(data[i][j] == 10)
                lineCounts[i]++;

    }

    private int parseNumber(int i, int j)
    {
        int k = 0;
        int l;
        for(l = i; l < dataLengths[j]; l++)
            if(data[j][l] >= 48 && data[j][l] <= 57 || data[j][l] == 45)
                break;

        boolean flag = false;
        for(; l < dataLengths[j]; l++)
            if(data[j][l] >= 48 && data[j][l] <= 57 || data[j][l] == 45)
            {
                if(data[j][l] == 45)
                    flag = true;
                else
                    k = k * 10 + (data[j][l] - 48);
            } else
            {
                break;
            }

        if(flag)
            k *= -1;
        positions[j] = l;
        return k;
    }

    private boolean seekChar(char c, int i)
    {
        int j;
        for(j = positions[i]; j < dataLengths[i]; j++)
            if(data[i][j] == 10)
            {
                positions[i] = j - 1;
                return false;
            }
            else if(data[i][j] == c)
                break;

        positions[i] = j;
        return true;
    }

    private int findTag(int i, int j)
    {
        for(int k = 0; k < dataLengths[j]; k++)
            if(data[j][k] == 60 && parseNumber(k, j) == i)
                return k;

        return -1;
    }

    public final byte[] readResourceBytes(String s)
    {
        byte abyte0[] = null;
        byte abyte1[] = new byte[0x1000];
        int i = 0;
        InputStream inputstream = null;
        try
        {
            inputstream = getClass().getResourceAsStream(s);
            int j;
            while((j = inputstream.read(abyte1)) > 0)
            {
                i += j;
                if(abyte0 != null)
                {
                    byte abyte2[] = new byte[abyte0.length];
                    System.arraycopy(abyte0, 0, abyte2, 0, abyte0.length);
                    abyte0 = null;
                    abyte0 = new byte[i];
                    System.arraycopy(abyte2, 0, abyte0, 0, abyte2.length);
                    System.arraycopy(abyte1, 0, abyte0, i - j, j);
                    continue;
                }
                abyte0 = new byte[j];
                System.arraycopy(abyte1, 0, abyte0, 0, abyte0.length);
            }
        }
        catch(Exception exception) { }
        close(inputstream);
        return abyte0;
    }

    private static void close(InputStream inputstream)
    {
        try
        {
            if(inputstream != null)
                inputstream.close();
        }
        catch(Exception exception) { }
    }

    private void remapPalette(byte abyte0[])
    {
        int i = indexOfString(abyte0, "PLTE");
        int j = readBigEndianInt(abyte0, i - 4) / 3;
        int k = i + 4;
        for(int l = 0; l < j; l++)
        {
            int i1 = readBigEndianInt(abyte0, k) >>> 8;
            for(int j1 = 0; j1 < colorCount; j1++)
                if(i1 == sourceColors[j1])
                {
                    abyte0[k + 0] = (byte)(targetColors[j1] >>> 16 & 0xff);
                    abyte0[k + 1] = (byte)(targetColors[j1] >>> 8 & 0xff);
                    abyte0[k + 2] = (byte)(targetColors[j1] & 0xff);
                    break;
                }

            k += 3;
        }

        // checksum over chunk type and palette data, stored right after the palette
        int k1 = computeCrc(abyte0, i, j * 3 + 4);
        writeBigEndianInt(abyte0, i + j * 3 + 4, k1);
    }

    private static int readBigEndianInt(byte abyte0[], int i)
    {
        int j = 0;
        j += (abyte0[i + 0] & 0xff) << 24;
        j += (abyte0[i + 1] & 0xff) << 16;
        j += (abyte0[i + 2] & 0xff) << 8;
        j += abyte0[i + 3] & 0xff;
        return j;
    }

    public static int readLittleEndianInt(byte abyte0[], int i, int j)
    {
        if(j > 4)
        {
            return 0;
        } else
        {
            byte abyte1[] = new byte[4];
            for(int k = 0; k < j; k++)
                abyte1[3 - k] = abyte0[i + k];

            return readBigEndianInt(abyte1, 0);
        }
    }

    private static void writeBigEndianInt(byte abyte0[], int i, int j)
    {
        abyte0[i + 3] = (byte)(j & 0xff);
        abyte0[i + 2] = (byte)(j >> 8 & 0xff);
        abyte0[i + 1] = (byte)(j >> 16 & 0xff);
        abyte0[i + 0] = (byte)(j >> 24 & 0xff);
    }

    private int indexOfString(byte abyte0[], String s)
    {
        return indexOfBytes(abyte0, s.getBytes());
    }

    private static int indexOfBytes(byte abyte0[], byte abyte1[])
    {
        outer:
        for(int i = 0; i < abyte0.length; i++)
        {
            for(int j = 0; j != abyte1.length; j++)
                if(abyte0[i + j] != abyte1[j])
                    continue outer;

            return i;
        }

        return -1;
    }

    private int updateCrc(int i, byte abyte0[], int j, int k)
    {
        int l = i;
        for(int i1 = 0; i1 < k; i1++)
            l = crcTable[(l ^ abyte0[i1 + j]) & 0xff] ^ l >>> 8;

        return l;
    }

    private int computeCrc(byte abyte0[], int i, int j)
    {
        return ~updateCrc(-1, abyte0, i, j);
    }

    public static int digitCount(int i)
    {
        int j;
        for(j = 0; i >= 10; j++)
            i /= 10;

        j++;
        return j;
    }

    public static byte[] toDigits(int i)
    {
        byte abyte0[] = new byte[digitCount(i)];
        int j = 0;
        for(int k = digitCount(i); k > 0; j++)
        {
            k--;
            int l = 1;
            for(int i1 = 0; i1 < k; i1++)
                l *= 10;

            abyte0[j] = (byte)((i / l) + 48);
            i %= l;
        }

        return abyte0;
    }

    public static int toInt(byte byte0)
    {
        return byte0;
    }

    public final int loadImages(int ai[], int ai1[][])
    {
        byte abyte0[] = new byte[4];
        int i = 0;
        DataInputStream inputstream = null;
        imageData = new byte[ai.length][];
        imageOffsets = new int[ai.length][];
        imageLengths = new int[ai.length][];
        imageCounts = new int[ai.length];
        try
        {
            for(int j = 0; j < ai.length; j++)
            {
                int k = ai1[j].length;
                int i1 = 0;
                close(inputstream);
                inputstream = new DataInputStream(getClass().getResourceAsStream(imagePaths[ai[j]] + ".pmj"));
                inputstream.readFully(abyte0, 0, 4);
                int j1 = readLittleEndianInt(abyte0, 0, 4);
                if(k == 1 && ai1[j][0] == -1)
                    k = j1;
                imageCounts[j] = k;
                int ai2[] = new int[j1];
                int ai3[] = new int[j1];
                imageOffsets[j] = new int[k];
                imageLengths[j] = new int[k];
                int k1 = 0;
                int l1 = 4 + k * 4;
                entryIndex = 0;
                while(entryIndex < j1) 
                {
                    inputstream.readFully(abyte0, 0, 4);
                    ai3[entryIndex] = ((abyte0[1] & 0xff) << 16) + ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
                    ai2[entryIndex] = l1;
                    l1 += ai3[entryIndex];
                    if(ai1[j][0] == -1 || ai1[j][k1] == entryIndex)
                    {
                        imageLengths[j][k1] = ai3[entryIndex];
                        imageOffsets[j][k1] = ai2[entryIndex];
                        i1 += imageLengths[j][k1];
                        if(k1 < k - 1)
                            k1++;
                    }
                    entryIndex++;
                }
                imageData[j] = new byte[i1];
                l1 = 0;
                k1 = 0;
                for(int i2 = 0; i2 < j1; i2++)
                {
                    abyte0 = new byte[ai3[i2]];
                    inputstream.readFully(abyte0, 0, ai3[i2]);
                    if(ai1[j][0] != -1 && ai1[j][k1] != i2)
                        continue;
                    for(int j2 = 0; j2 < ai3[i2]; j2++)
                        imageData[j][l1 + j2] = abyte0[j2];

                    imageOffsets[j][k1] = l1;
                    l1 += ai3[i2];
                    if(k1 < k - 1)
                        k1++;
                }

                i += k;
            }
        }
        catch(Exception exception) { }
        close(inputstream);
        return i;
    }

    public final Image getImage(int i, int j)
    {
        Image image = null;
        try
        {
            if(colorCount > 0)
            {
                byte abyte0[] = new byte[imageLengths[i][j]];
                System.arraycopy(imageData[i], imageOffsets[i][j], abyte0, 0, imageLengths[i][j]);
                remapPalette(abyte0);
                try
                {
                    image = Image.createImage(abyte0, 0, abyte0.length);
                }
                catch(Exception exception) { }
            } else
            {
                image = Image.createImage(imageData[i], imageOffsets[i][j], imageLengths[i][j]);
            }
        }
        catch(Exception exception1) { }
        return image;
    }

    public final void releaseImages()
    {
        imageData = null;
        imageLengths = null;
        imageOffsets = null;
        imageCounts = null;
    }

    public int entryIndex;
    public byte data[][];
    public int tables[][];
    public int lineCounts[];
    public int dataLengths[];
    public int valueCapacities[];
    public int positions[];
    public int defaultValue;
    public byte imageData[][];
    public int imageLengths[][];
    public int imageOffsets[][];
    public int imageCounts[];
    public int sourceColors[];
    public int targetColors[];
    public int colorCount;
    public int crcTable[];
    public String imagePaths[];
}
