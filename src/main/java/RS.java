import javax.microedition.rms.RecordStore;

// Record-store helpers for the high score (M.l_highscore); each record holds text.

public class RS {
    // opens the named store, creating it when it is not there yet
    public static RecordStore j(String name)
    throws Exception
    {
        return RecordStore.openRecordStore(name, true);
    }

    // the id the next record will get (1 while the store is empty)
    public static int Lja(RecordStore store)
    throws Exception
    {
        return store.getNextRecordID();
    }

    // adds the text as a new record and returns its id
    public static int L(RecordStore store, String text)
    throws Exception
    {
        byte[] data = text.getBytes();
        return store.addRecord(data, 0, data.length);
    }

    // that record's bytes
    public static byte[] j(RecordStore store, int id)
    throws Exception
    {
        return store.getRecord(id);
    }

    // replaces that record with the text
    public static void L(RecordStore store, String text, int id)
    throws Exception
    {
        byte[] data = text.getBytes();
        store.setRecord(id, data, 0, data.length);
    }

    public static void L(RecordStore store)
    throws Exception
    {
        store.closeRecordStore();
    }
}
