/* Stand-in of the platform's ResultSetHandler (host platform, not rebuilt). */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
