// Stand-in of the host platform: database helpers; ids come from the in-memory store's sequence.
package kd.bos.db;

import kd.bos.host.DataStore;

public class DB {
    public static long genLongId(String tableName) {
        return DataStore.get().nextId();
    }
}
