/*
 * Loads two kinds of bundled resources: text files held in numbered slots, read as tagged lists of
 * numbers and as CR LF lines, and packed image archives whose entries become Images, optionally
 * after swapping PNG palette colors. A text slot needs init, allocTextSlot and loadText before
 * loadValues or getText. Each slot keeps a read position in positions: loadValues moves it past a
 * tag's numbers, and getText then counts lines from there. loadImages reads whole archives into
 * per-entry offset and length tables, and getImage uses them until releaseImages drops them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class DataLoader
{
    public DataLoader()
    {
        // An index into this array is the file number loadImages takes in files; each path is
        // opened with a .pmj suffix.
        imagePaths = new String[] {
            "/img/font", "/img/mainMenu", "/img/gameMain", "/img/sprite", "/img/tileSet_0", "/img/tileSet_1", "/img/tileSet_2", "/img/structure_0", "/img/structure_1", "/img/structure_2", 
            "/img/machine_0", "/img/machine_1", "/img/machine_2", "/img/object", "/img/machineEffect_0", "/img/machineEffect_1", "/img/machineEffect_2", "/img/structureEffect_0", "/img/structureEffect_1", "/img/structureEffect_2", 
            "/img/event", "/img/logo", "/img/stage", "/img/lfont"
        };
    }

    /**
     * Sizes every per-slot array to slotCount; width and height are not used. Table entries past
     * the last number loadValues parses keep emptyValue.
     */
    public final void init(int width, int height, int slotCount, int emptyValue)
    {
        data = new byte[slotCount][];
        tables = new int[slotCount][];
        lineCounts = new int[slotCount];
        dataLengths = new int[slotCount];
        valueCapacities = new int[slotCount];
        positions = new int[slotCount];
        defaultValue = emptyValue;
    }

    /**
     * size must leave one spare byte beyond the file, since loadText writes a 0 right after the
     * data; valueCapacity is how many table entries loadValues resets for this slot.
     */
    public final void allocTextSlot(int slot, int size, int valueCapacity)
    {
        data[slot] = null;
        data[slot] = new byte[size];
        valueCapacities[slot] = valueCapacity;
        tables[slot] = null;
        tables[slot] = new int[valueCapacities[slot]];
    }

    public final void unload(int slot)
    {
        data[slot] = null;
        tables[slot] = null;
    }

    public final void loadText(String path, int slot)
    {
        InputStream input = null;
        try
        {
            input = getClass().getResourceAsStream(path);
            int read;
            // Each read asks only for the space left, so reading stops when the stream ends or the
            // buffer is full, and a longer file is cut off.
            for(dataLengths[slot] = 0; (read = input.read(data[slot], dataLengths[slot], data[slot].length - dataLengths[slot])) > 0;)
                dataLengths[slot] += read;
            // The 0 after the data needs the spare byte from allocTextSlot; if the file fills the
            // buffer, this write throws and the catch below swallows it, as it does a missing
            // resource.
            data[slot][dataLengths[slot]] = 0;
        }
        catch(Exception exception) { }
        // Line counting and rewinding run even after a failed load, so the slot reflects whatever
        // bytes were read.
        close(input);
        countLines(slot);
        positions[slot] = 0;
    }

    /**
     * Finds the line opened by '<' and the number tag, parses each '+'-prefixed number on that
     * line into tables[slot], and returns how many it read, or -1 if the tag is absent. Example:
     * "<3 +10 +-2" then CR LF stores 10 and -2 and returns 2.
     */
    public final int loadValues(int tag, int slot, TextRenderer renderer)
    {
        // reset(true) also forgets the renderer's last line, so a following getText through it is
        // not treated as a repeat.
        if(renderer != null)
            renderer.reset(true);
        int count = 0;
        for(int l = 0; l < valueCapacities[slot]; l++)
            tables[slot][l] = defaultValue;

        // findTag moves the position while parsing, so the position is set from its result;
        // seekChar then scans forward from the '<'.
        positions[slot] = findTag(tag, slot);
        if(positions[slot] == -1)
        {
            positions[slot] = 0;
            return -1;
        }
        for(; seekChar('+', slot); count++)
            tables[slot][count] = parseNumber(positions[slot], slot);

        // seekChar left the position on the byte before the LF, so adding 2 steps over CR LF onto
        // the next line, where getText starts counting.
        positions[slot] += 2;
        return count;
    }

    public final byte[] getText(int slot, int line, TextRenderer renderer)
    {
        byte text[] = null;
        if(renderer != null)
        {
            // Asking again for the renderer's last line returns null before any scan, so its
            // laid-out text is kept.
            if(renderer.lastLine != -1 && renderer.lastLine == line)
                return null;
            renderer.reset(false);
            renderer.lastLine = line;
        }
        int pos = positions[slot];
        int currentLine = 0;
        int lineStart;
        for(lineStart = positions[slot]; pos < dataLengths[slot]; pos++)
            if(data[slot][pos] == 60)
                return null;
            else if(data[slot][pos] == 13)
            {
                if(currentLine == line)
                {
                    text = new byte[pos - lineStart];
                    System.arraycopy(data[slot], lineStart, text, 0, pos - lineStart);
                    break;
                }
                currentLine++;
                // Lines end in CR LF, so the next line starts two bytes after the CR.
                lineStart = pos + 2;
            }

        return text;
    }

    /**
     * Counts LF bytes, so a last line with no LF is not included.
     */
    private void countLines(int slot)
    {
        lineCounts[slot] = 0;
        for(int j = 0; j < dataLengths[slot]; j++)
            if(data[slot][j] == 10)
                lineCounts[slot]++;

    }

    /**
     * Skips to the first digit or '-' at or after start, reads the run of digits and '-' signs,
     * and negates the result if any '-' appeared. positions[slot] ends on the first byte after the
     * run. Example: from "+ -45;" it returns -45 with the position on ';'.
     */
    private int parseNumber(int start, int slot)
    {
        int value = 0;
        int pos;
        for(pos = start; pos < dataLengths[slot]; pos++)
            if(data[slot][pos] >= 48 && data[slot][pos] <= 57 || data[slot][pos] == 45)
                break;

        boolean negative = false;
        for(; pos < dataLengths[slot]; pos++)
            if(data[slot][pos] >= 48 && data[slot][pos] <= 57 || data[slot][pos] == 45)
            {
                if(data[slot][pos] == 45)
                    negative = true;
                else
                    value = value * 10 + (data[slot][pos] - 48);
            } else
            {
                break;
            }

        if(negative)
            value *= -1;
        positions[slot] = pos;
        return value;
    }

    /**
     * Moves positions[slot] onto the next c on the current line and returns true; if an LF comes
     * first, the position goes to the byte before it and false is returned.
     */
    private boolean seekChar(char c, int slot)
    {
        int j;
        for(j = positions[slot]; j < dataLengths[slot]; j++)
            if(data[slot][j] == 10)
            {
                positions[slot] = j - 1;
                return false;
            }
            else if(data[slot][j] == c)
                break;

        positions[slot] = j;
        return true;
    }

    /**
     * The number may follow other bytes after the '<', because parseNumber skips ahead to the
     * first digit.
     */
    private int findTag(int tag, int slot)
    {
        for(int k = 0; k < dataLengths[slot]; k++)
            if(data[slot][k] == 60 && parseNumber(k, slot) == tag)
                return k;

        return -1;
    }

    /**
     * Reads the resource in 4096-byte chunks, rebuilding the result each time; an empty or missing
     * resource gives null, and a read failure returns the bytes gathered so far.
     */
    public final byte[] readResourceBytes(String path)
    {
        byte result[] = null;
        byte buffer[] = new byte[0x1000];
        int total = 0;
        InputStream input = null;
        try
        {
            input = getClass().getResourceAsStream(path);
            int read;
            while((read = input.read(buffer)) > 0)
            {
                total += read;
                if(result != null)
                {
                    // The array is rebuilt at the running total with the new chunk at total -
                    // read; chunks of 4096 and 100 give 4196 bytes, the second chunk at offset
                    // 4096.
                    byte previous[] = new byte[result.length];
                    System.arraycopy(result, 0, previous, 0, result.length);
                    result = null;
                    result = new byte[total];
                    System.arraycopy(previous, 0, result, 0, previous.length);
                    System.arraycopy(buffer, 0, result, total - read, read);
                    continue;
                }
                result = new byte[read];
                System.arraycopy(buffer, 0, result, 0, result.length);
            }
        }
        catch(Exception exception) { }
        close(input);
        return result;
    }

    private static void close(InputStream input)
    {
        try
        {
            if(input != null)
                input.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Locates the PLTE chunk by its type name and reads its length from the 4 bytes before it.
     * Each 3-byte color that equals one of the first colorCount sourceColors is replaced by the
     * matching targetColors value. Example: a 48-byte chunk holds 16 colors.
     */
    private void remapPalette(byte png[])
    {
        int palette = indexOfString(png, "PLTE");
        int colors = readBigEndianInt(png, palette - 4) / 3;
        int pos = palette + 4;
        for(int l = 0; l < colors; l++)
        {
            // Four bytes are read and the fourth is dropped by >>> 8, leaving 0xRRGGBB to compare.
            int color = readBigEndianInt(png, pos) >>> 8;
            for(int j1 = 0; j1 < colorCount; j1++)
                if(color == sourceColors[j1])
                {
                    png[pos + 0] = (byte)(targetColors[j1] >>> 16 & 0xff);
                    png[pos + 1] = (byte)(targetColors[j1] >>> 8 & 0xff);
                    png[pos + 2] = (byte)(targetColors[j1] & 0xff);
                    break;
                }

            pos += 3;
        }

        // checksum over chunk type and palette data, stored right after the palette
        int crc = computeCrc(png, palette, colors * 3 + 4);
        writeBigEndianInt(png, palette + colors * 3 + 4, crc);
    }

    private static int readBigEndianInt(byte bytes[], int offset)
    {
        int value = 0;
        value += (bytes[offset + 0] & 0xff) << 24;
        value += (bytes[offset + 1] & 0xff) << 16;
        value += (bytes[offset + 2] & 0xff) << 8;
        value += bytes[offset + 3] & 0xff;
        return value;
    }

    /**
     * Reverses up to 4 bytes into the end of a 4-byte array, so fewer bytes leave the high bytes
     * zero; more than 4 gives 0. Example: 01 02 with length 2 gives 0x0201, 513.
     */
    public static int readLittleEndianInt(byte bytes[], int offset, int length)
    {
        if(length > 4)
        {
            return 0;
        } else
        {
            byte reversed[] = new byte[4];
            for(int k = 0; k < length; k++)
                reversed[3 - k] = bytes[offset + k];

            return readBigEndianInt(reversed, 0);
        }
    }

    private static void writeBigEndianInt(byte bytes[], int offset, int value)
    {
        bytes[offset + 3] = (byte)(value & 0xff);
        bytes[offset + 2] = (byte)(value >> 8 & 0xff);
        bytes[offset + 1] = (byte)(value >> 16 & 0xff);
        bytes[offset + 0] = (byte)(value >> 24 & 0xff);
    }

    private int indexOfString(byte bytes[], String text)
    {
        return indexOfBytes(bytes, text.getBytes());
    }

    private static int indexOfBytes(byte bytes[], byte pattern[])
    {
        outer:
        for(int i = 0; i < bytes.length; i++)
        {
            for(int j = 0; j != pattern.length; j++)
                if(bytes[i + j] != pattern[j])
                    continue outer;

            return i;
        }

        return -1;
    }

    /**
     * One table step per byte: the low byte of crc xor the data byte picks a crcTable entry, which
     * is xored with crc shifted right 8 with zero fill.
     */
    private int updateCrc(int seed, byte bytes[], int offset, int length)
    {
        int crc = seed;
        for(int i1 = 0; i1 < length; i1++)
            crc = crcTable[(crc ^ bytes[i1 + offset]) & 0xff] ^ crc >>> 8;

        return crc;
    }

    private int computeCrc(byte bytes[], int offset, int length)
    {
        // Starting from all ones and inverting the result is the CRC-32 framing that PNG uses for
        // chunk checksums.
        return ~updateCrc(-1, bytes, offset, length);
    }

    /**
     * Divides by 10 until the value is below 10: 345 gives 3, and 0 or any negative value gives 1.
     */
    public static int digitCount(int value)
    {
        int count;
        for(count = 0; value >= 10; count++)
            value /= 10;

        count++;
        return count;
    }

    /**
     * Builds each power of ten from high to low and emits value / divisor as an ASCII digit; 307
     * uses 100, 10 and 1 to give '3','0','7'.
     */
    public static byte[] toDigits(int value)
    {
        byte digits[] = new byte[digitCount(value)];
        int pos = 0;
        for(int k = digitCount(value); k > 0; pos++)
        {
            k--;
            int divisor = 1;
            for(int i1 = 0; i1 < k; i1++)
                divisor *= 10;

            digits[pos] = (byte)((value / divisor) + 48);
            value %= divisor;
        }

        return digits;
    }

    public static int toInt(byte value)
    {
        return value;
    }

    /**
     * Each archive holds a 4-byte little-endian entry count, then a 4-byte header per entry, then
     * the entries back to back. entries[j] lists the wanted entry numbers in rising order, or is
     * {-1} for all of them. Only those entries are copied into imageData[j], indexed by their
     * place in the list. Returns the number kept over all files; a failure stops loading early.
     */
    public final int loadImages(int files[], int entries[][])
    {
        byte buffer[] = new byte[4];
        int total = 0;
        DataInputStream input = null;
        imageData = new byte[files.length][];
        imageOffsets = new int[files.length][];
        imageLengths = new int[files.length][];
        imageCounts = new int[files.length];
        try
        {
            for(int j = 0; j < files.length; j++)
            {
                int count = entries[j].length;
                int size = 0;
                close(input);
                input = new DataInputStream(getClass().getResourceAsStream(imagePaths[files[j]] + ".pmj"));
                input.readFully(buffer, 0, 4);
                int entryCount = readLittleEndianInt(buffer, 0, 4);
                if(count == 1 && entries[j][0] == -1)
                    count = entryCount;
                imageCounts[j] = count;
                int offsets[] = new int[entryCount];
                int lengths[] = new int[entryCount];
                imageOffsets[j] = new int[count];
                imageLengths[j] = new int[count];
                int kept = 0;
                // Offsets from this pass are positions in the file; the second pass overwrites the
                // kept ones with positions inside imageData[j].
                int offset = 4 + count * 4;
                entryIndex = 0;
                while(entryIndex < entryCount) 
                {
                    input.readFully(buffer, 0, 4);
                    // Only the low three bytes, big-endian, give the length: 00 00 12 34 is 4660
                    // bytes.
                    lengths[entryIndex] = ((buffer[1] & 0xff) << 16) + ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
                    offsets[entryIndex] = offset;
                    offset += lengths[entryIndex];
                    // Only the current list place is compared, which is why the list must rise;
                    // kept stays on the last place once it reaches it.
                    if(entries[j][0] == -1 || entries[j][kept] == entryIndex)
                    {
                        imageLengths[j][kept] = lengths[entryIndex];
                        imageOffsets[j][kept] = offsets[entryIndex];
                        size += imageLengths[j][kept];
                        if(kept < count - 1)
                            kept++;
                    }
                    entryIndex++;
                }
                imageData[j] = new byte[size];
                offset = 0;
                kept = 0;
                // Every entry is read because the stream only moves forward; unwanted entries are
                // read and skipped.
                for(int i2 = 0; i2 < entryCount; i2++)
                {
                    buffer = new byte[lengths[i2]];
                    input.readFully(buffer, 0, lengths[i2]);
                    if(entries[j][0] != -1 && entries[j][kept] != i2)
                        continue;
                    for(int j2 = 0; j2 < lengths[i2]; j2++)
                        imageData[j][offset + j2] = buffer[j2];

                    imageOffsets[j][kept] = offset;
                    offset += lengths[i2];
                    if(kept < count - 1)
                        kept++;
                }

                total += count;
            }
        }
        catch(Exception exception) { }
        close(input);
        return total;
    }

    /**
     * entry is the place in the list passed to loadImages, not the archive number. When colors are
     * to be swapped, the bytes are copied first so remapPalette leaves the stored archive
     * unchanged. Any failure, including a call after releaseImages, returns null.
     */
    public final Image getImage(int file, int entry)
    {
        Image image = null;
        try
        {
            if(colorCount > 0)
            {
                byte png[] = new byte[imageLengths[file][entry]];
                System.arraycopy(imageData[file], imageOffsets[file][entry], png, 0, imageLengths[file][entry]);
                remapPalette(png);
                try
                {
                    image = Image.createImage(png, 0, png.length);
                }
                catch(Exception exception) { }
            } else
            {
                image = Image.createImage(imageData[file], imageOffsets[file][entry], imageLengths[file][entry]);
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
    /**
     * Per-slot read cursor shared by loadValues, getText and the parsing helpers.
     */
    public int positions[];
    public int defaultValue;
    public byte imageData[][];
    public int imageLengths[][];
    public int imageOffsets[][];
    public int imageCounts[];
    /**
     * sourceColors[i] maps to targetColors[i], as 0xRRGGBB, for the first colorCount pairs.
     */
    public int sourceColors[];
    public int targetColors[];
    public int colorCount;
    /**
     * Needs 256 entries, since updateCrc indexes it by a byte value.
     */
    public int crcTable[];
    public String imagePaths[];
}
