// One queued game event: its id, kind, parameter, counter and a copy of its row in /txt/event.txt.
public final class EventSlot
{
    public int id;
    public int type;
    public int param;
    public int counter;
    public int data[];

    public EventSlot()
    {
        clear();
    }

    public final void clear()
    {
        id = -1;
        type = -1;
        param = 0;
        counter = 0;
        data = null;
    }

    // row[0] is the kind, the values after it up to the loader's default (-1000) are the data
    public final void set(int event, int row[], int newParam, int newCounter)
    {
        int count = 1;
        while(count < row.length && row[count] != -1000)
            count++;
        id = event;
        type = row[0];
        param = newParam;
        counter = newCounter;
        data = new int[count - 1];
        System.arraycopy(row, 1, data, 0, count - 1);
    }
}
