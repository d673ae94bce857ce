// Stand-in of the host platform: transactions; the in-memory store has none, so a handle does nothing.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
