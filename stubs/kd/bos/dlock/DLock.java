// Stand-in of the host platform: a distributed lock by key, held in this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        mine = HELD.add(key);
        return mine;
    }

    public void unlock() {
        if (mine) {
            HELD.remove(key);
            mine = false;
        }
    }
}
