// Stand-in of the host platform: a transaction handle; the in-memory store has no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /**
     * Nothing is undone here; the platform's handle rolls the transaction back when it closes.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
