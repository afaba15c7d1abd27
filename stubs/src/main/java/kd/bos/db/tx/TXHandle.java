/* Stand-in for the platform: a transaction scope; the in-memory store writes at once. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
