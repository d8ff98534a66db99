/* Stand-in of the platform's TX (host platform, not rebuilt): requiresNew opens a transaction that the DB calls of this thread use until it closes. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The connection of the innermost open transaction, or null. */
    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
