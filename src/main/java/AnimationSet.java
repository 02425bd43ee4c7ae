// Animations of a .cat file: bytes [count] then per animation [length][frames] and per frame [parts] then per part [image][x][y].
public final class AnimationSet
{
    public DataLoader loader;
    // frames[animation][0]: the animation's length in frames
    public int frames[][];
    public int parts[][][][];

    public AnimationSet(DataLoader loader)
    {
        this.loader = loader;
    }

    public final void load(String path)
    {
        byte data[] = loader.readResourceBytes(path);
        int pos = 0;
        int count = data[pos++];
        frames = new int[count][1];
        parts = new int[count][][][];
        for(int i = 0; i < count; i++)
        {
            frames[i][0] = data[pos++];
            parts[i] = new int[data[pos++]][][];
            for(int j = 0; j < parts[i].length; j++)
            {
                parts[i][j] = new int[data[pos++]][3];
                for(int k = 0; k < parts[i][j].length; k++)
                {
                    parts[i][j][k][0] = data[pos++];
                    parts[i][j][k][1] = data[pos++];
                    parts[i][j][k][2] = data[pos++];
                }
            }
        }
    }

    public final void release()
    {
        frames = null;
        parts = null;
    }

    // the index of the last part, as callers loop with <=
    public final int getPartCount(int animation, int frame)
    {
        return parts[animation][frame].length - 1;
    }

    public final int getPartImage(int animation, int frame, int part)
    {
        return parts[animation][frame][part][0];
    }

    public final int getPartX(int animation, int frame, int part)
    {
        return parts[animation][frame][part][1];
    }

    public final int getPartY(int animation, int frame, int part)
    {
        return parts[animation][frame][part][2];
    }
}
