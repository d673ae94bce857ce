// Stand-in of the host platform: a transaction handle that does nothing (see TX).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
