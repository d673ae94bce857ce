// Stand-in of the host platform: ids for new rows, from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().nextId();
        }
        return ids;
    }
}
