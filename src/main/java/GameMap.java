// The casino floor of /data/stage.txt: 33 x 39 tiles, a 3 x 3 grid of zones that opens stage by stage.
// Map characters: '#' wall, '.' floor, ',' carpet, '~' fountain, 'D' door, 'a'..'{' an object whose
// picture is the character less 'a': 'a'..'f' the six machine kinds, 'g' the bar, 'v'..'{' facilities 1..6;
// '0'..'5' a machine of those kinds that the casino owns from the start.
public final class GameMap
{
    public DataLoader loader;
    public int tileWidth = 16;
    public int tileHeight = 16;
    // the tiles of one zone, which is what the screen shows
    public int viewWidth = 11;
    public int viewHeight = 13;
    // the open part of the map, in tiles
    public int columns;
    public int rows;
    public int scrollX;
    public int scrollY;
    public int stage;
    // [x][y]: floor picture; the object standing there or -1; the machine there, 100 + facility, or 99
    public int floor[][];
    public int objectGrid[][];
    public int cells[][];
    // {x offset, y offset, picture, animation frame}
    public int objects[][];
    public int objectCount;
    // {owned, kind, zone, width, x, y, stage it opens at}
    public int machines[][];
    // {x, y, machine, state: 0 free, 1 taken, 3 cheater}
    public int seats[][];
    public int seatOrder[];
    public int entrances[][];
    public int entranceOrder[];
    // {built, object, visitors inside, x, y, zone}; x, y is the tile in front of it
    public int facilities[][];
    // {running, time left}
    public int promotions[][];
    // {seat, zone} of the cheaters
    public int cheaters[][];
    // {object, pattern, frame} of the lights over the first machines
    public int decorations[][];
    private static final int zoneColumns[] = { 2, 2, 3, 3, 3 };
    private static final int zoneRows[] = { 1, 2, 2, 3, 3 };

    public GameMap(DataLoader loader)
    {
        this.loader = loader;
    }

    // Lays the map out anew from its file: nothing bought or built but the bar.
    public final void clear()
    {
        byte data[] = loader.readResourceBytes("/data/stage.txt");
        int width = viewWidth * 3;
        int height = viewHeight * 3;
        floor = new int[width][height];
        objectGrid = new int[width][height];
        cells = new int[width][height];
        objects = new int[width * height][];
        objectCount = 0;
        int counts[] = new int[2];
        // The first pass counts machines and doors so the second can fill arrays of that size.
        // countTile and setTile must agree on what a machine is, or the second pass overruns them.
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 1)
            {
                machines = new int[counts[0]][];
                seats = new int[counts[0]][];
                seatOrder = new int[counts[0]];
                entrances = new int[counts[1]][];
                entranceOrder = new int[counts[1]];
                counts[0] = 0;
                counts[1] = 0;
            }
            // Characters past column 33 and rows past 39 are dropped; '\r' is skipped, so either
            // line ending works.
            int x = 0;
            int y = 0;
            for(int i = 0; i < data.length && y < height; i++)
            {
                if(data[i] == '\n')
                {
                    x = 0;
                    y++;
                }
                else if(data[i] != '\r' && x < width)
                {
                    if(pass == 0)
                        countTile(data[i], counts);
                    else
                        setTile(x, y, data[i], counts);
                    x++;
                }
            }
        }
        facilities = new int[7][6];
        // Only the bar is built at the start.
        facilities[0][0] = 1;
        for(int i = 0; i < objectCount; i++)
        {
            int type = objects[i][2];
            // Picture 6 is the bar; pictures 21 to 26, 'v' to '{', are facilities 1 to 6.
            if(type == 6 || type > 20)
            {
                int facility = type == 6 ? 0 : type - 20;
                int x = objects[i][0];
                int y = objects[i][1];
                facilities[facility][1] = i;
                facilities[facility][3] = x;
                facilities[facility][4] = y + 1;
                facilities[facility][5] = zoneOf(x, y);
                cells[x][y] = 100 + facility;
            }
            // From here on the first two fields are drawing offsets in pixels: pictures 6 to 16
            // sit 16 pixels up, the rest 8.
            objects[i][0] = 0;
            objects[i][1] = type < 6 || type > 16 ? -8 : -16;
        }
        promotions = new int[6][2];
        cheaters = new int[10][2];
        for(int i = 0; i < cheaters.length; i++)
        {
            cheaters[i][0] = -1;
            cheaters[i][1] = -1;
        }
        decorations = new int[19][3];
        for(int i = 0; i < 19; i++)
        {
            // The first 19 machines in file order, -1 past the last one; patterns cycle 0, 1, 2.
            decorations[i][0] = i < machines.length ? objectGrid[machines[i][4]][machines[i][5]] : -1;
            decorations[i][1] = i % 3;
        }
    }

    /**
     * Must count exactly what setTile takes as a machine or a door.
     */
    private void countTile(byte c, int counts[])
    {
        if(c >= 'a' && c < 'g' || c >= '0' && c < '6')
            counts[0]++;
        else if(c == 'D')
            counts[1]++;
    }

    private void setTile(int x, int y, byte c, int counts[])
    {
        // Every tile starts as plain floor with no object; 99 marks a cell that is neither machine
        // nor facility.
        objectGrid[x][y] = -1;
        cells[x][y] = 99;
        floor[x][y] = 1;
        if(c == '#')
            floor[x][y] = 2;
        else if(c == '~')
            floor[x][y] = 0;
        else if(c == ',')
            floor[x][y] = 3;
        else if(c == 'D')
        {
            floor[x][y] = 4;
            entrances[counts[1]] = new int[] { x, y };
            entranceOrder[counts[1]] = counts[1];
            counts[1]++;
        }
        else if(c >= 'a' && c <= '{' || c >= '0' && c < '6')
        {
            int owned = 0;
            if(c < 'a')
            {
                owned = 1;
                // An owned machine's digit becomes its letter: '2' becomes 'c', kind 2.
                c += 'a' - '0';
            }
            // x and y are kept in the offsets until the facilities are known
            objectGrid[x][y] = objectCount;
            objects[objectCount++] = new int[] { x, y, c - 'a', 0 };
            if(c < 'g')
            {
                // Machines are numbered in file order, and seat i belongs to machine i.
                int machine = counts[0]++;
                floor[x][y] = 3;
                cells[x][y] = machine;
                int zone = zoneOf(x, y);
                // The first stage whose open grid holds the zone: zone 4, the middle one, needs
                // two rows and opens at stage 1; zone 8 opens at stage 3.
                int open = 0;
                while(zone % 3 >= zoneColumns[open] || zone / 3 >= zoneRows[open])
                    open++;
                machines[machine] = new int[] { owned, c - 'a', zone, 1, x, y, open };
                seats[machine] = new int[] { x, y, machine, 0 };
                seatOrder[machine] = machine;
            }
        }
    }

    /**
     * Zones run row by row: tile (12, 14) lies in zone 1 * 3 + 1 = 4.
     */
    private int zoneOf(int x, int y)
    {
        return y / viewHeight * 3 + x / viewWidth;
    }

    public final void setStage(int newStage)
    {
        stage = newStage;
    }

    // Opens the zones of the current stage.
    public final void refresh()
    {
        // stage must be 0 to 4; stage 2 opens 33 x 26 tiles.
        columns = viewWidth * zoneColumns[stage];
        rows = viewHeight * zoneRows[stage];
    }

    // Back to the first zone with every seat free.
    public final void resetView()
    {
        scrollX = 0;
        scrollY = 0;
        for(int i = 0; i < seats.length; i++)
            seats[i][3] = 0;
    }

    // The object pictures changed: their animations start over.
    public final void restartObjectAnimations(int level)
    {
        for(int i = 0; i < objectCount; i++)
            objects[i][3] = 0;
    }

    /**
     * First machine of this kind not yet bought whose zone is open at atStage, or -1.
     */
    public final int findMachine(int kind, int atStage)
    {
        for(int i = 0; i < machines.length; i++)
            if(machines[i][0] == 0 && machines[i][1] == kind && machines[i][6] <= atStage)
                return i;

        return -1;
    }

    public final void buyMachine(int machine)
    {
        machines[machine][0] = 1;
    }

    public final boolean hasMachine(int kind)
    {
        for(int i = 0; i < machines.length; i++)
            if(machines[i][0] == 1 && machines[i][1] == kind)
                return true;

        return false;
    }

    // Whether machines of this kind can stand in the open part of the casino.
    public final boolean isUnlocked(int kind)
    {
        for(int i = 0; i < machines.length; i++)
            if(machines[i][1] == kind && machines[i][6] <= stage)
                return true;

        return false;
    }

    public final int getOwned(int machine)
    {
        return machines[machine][0];
    }

    public final int freeSeatCount()
    {
        int count = 0;
        for(int i = 0; i < seats.length; i++)
            if(getOwned(seats[i][2]) == 1 && seats[i][3] == 0)
                count++;

        return count;
    }

    // {x, y, seat, machine kind} of a free seat, x and y -1 when there is none
    public final int[] findFreeSeat()
    {
        // Starting at a random seat and wrapping round spreads the visitors while still trying
        // every seat once.
        int pick = GameLogic.randomInt(0, seats.length);
        for(int i = 0; i < seats.length; i++)
        {
            int seat = (pick + i) % seats.length;
            if(getOwned(seats[seat][2]) == 1 && seats[seat][3] == 0)
                return new int[] { seats[seat][0], seats[seat][1], seat, machines[seats[seat][2]][1] };
        }

        return new int[] { -1, -1, -1, -1 };
    }

    // 0 hides a machine that is not bought
    public final int getVisibility(int cell)
    {
        return cell < machines.length ? machines[cell][0] : 1;
    }

    private boolean isOpen(int x, int y)
    {
        return x >= 0 && y >= 0 && x < columns && y < rows;
    }

    // the floor picture at a tile counted from the top left of the screen
    public final int getTile(int column, int row)
    {
        // The scroll is kept in pixels and turned to whole tiles here; -1 outside the open part.
        column += scrollTileX();
        row += scrollTileY();
        return isOpen(column, row) ? floor[column][row] : -1;
    }

    public final int getObject(int column, int row)
    {
        column += scrollTileX();
        row += scrollTileY();
        return isOpen(column, row) ? objectGrid[column][row] : -1;
    }

    public final int getCell(int x, int y)
    {
        return isOpen(x, y) ? cells[x][y] : -1;
    }

    public final boolean isWalkable(int x, int y)
    {
        // Fountains, walls, tiles with an object and anything outside the open part block the way.
        return isOpen(x, y) && floor[x][y] != 0 && floor[x][y] != 2 && objectGrid[x][y] == -1;
    }

    public final int toTileX(int pixels)
    {
        return pixels < 0 ? -1 : pixels / tileWidth;
    }

    public final int toTileY(int pixels)
    {
        return pixels < 0 ? -1 : pixels / tileHeight;
    }

    public final int scrollTileX()
    {
        return scrollX / tileWidth;
    }

    public final int scrollTileY()
    {
        return scrollY / tileHeight;
    }
}
