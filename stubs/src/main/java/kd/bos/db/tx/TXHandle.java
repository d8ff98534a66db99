/* Stand-in of the platform's TXHandle (host platform, not rebuilt): a transaction on its own connection, committed on close unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        try {
            connection.commit();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void close() {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        } finally {
            TX.end(this);
        }
    }
}
