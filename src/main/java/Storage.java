/*
 * Saves and loads a flat run of ints and bytes in a MIDP record store that holds a single record,
 * id 1. open(name, true) only sets up an in-memory buffer, so writes reach the store when close
 * runs; open(name, false) reads record 1 whole and serves every read from that copy. Calls go
 * open, then writes or reads in the order the data was written, then close. Errors are swallowed:
 * a failed readInt gives 0 and a failed readBytes leaves the array as it is.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// One record store holding one record, written or read in sequence.
public final class Storage
{
    private RecordStore store;
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;
    private DataInputStream input;

    public final boolean open(String name, boolean write)
    {
        try
        {
            // With write true a missing store is created; with false a missing store throws and
            // open returns false.
            store = RecordStore.openRecordStore(name, write);
            if(write)
            {
                buffer = new ByteArrayOutputStream();
                output = new DataOutputStream(buffer);
            }
            else
            {
                // Record ids start at 1, so this is the store's first record; an empty store
                // throws here and open closes and fails.
                input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            return true;
        }
        catch(Exception exception)
        {
            // Releases whatever did open; output is only set after the store opened, so a failed
            // open writes nothing.
            close();
            return false;
        }
    }

    // Writes what was buffered; false when it could not be written.
    public final boolean close()
    {
        boolean written = false;
        try
        {
            if(output != null)
            {
                byte data[] = buffer.toByteArray();
                // An empty store gets its first record added, which becomes id 1; otherwise record
                // 1 is overwritten, so repeated saves keep one record.
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            // Also reached for a store opened to read, where output is null and there was nothing
            // to write.
            written = true;
        }
        catch(Exception exception) { }
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception) { }
        // Fields are cleared even when writing or closing failed, so the object can be opened
        // again.
        store = null;
        buffer = null;
        output = null;
        input = null;
        return written;
    }

    public final void writeInt(int value)
    {
        try
        {
            output.writeInt(value);
        }
        catch(Exception exception) { }
    }

    /**
     * Returns 0 past the end of the record, and also when the store was opened for writing, since
     * input is then null.
     */
    public final int readInt()
    {
        try
        {
            return input.readInt();
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public final void writeBytes(byte data[])
    {
        try
        {
            output.write(data);
        }
        catch(Exception exception) { }
    }

    /**
     * On a record shorter than the array, the array may be left partly overwritten and the error
     * is ignored.
     */
    public final void readBytes(byte data[])
    {
        try
        {
            input.readFully(data);
        }
        catch(Exception exception) { }
    }

    /**
     * Removes the whole store; any error, such as a missing store, is ignored.
     */
    public static void delete(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception exception) { }
    }
}
