/*
 * Stand-in of the platform's DB (host platform, not rebuilt): SQL and its parameters go to an
 * embedded H2 database laid out by src/main/resources/fa-schema.sql; each change is logged for the
 * runner. Ids come from the store's counter.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.host.Store;

public class DB {
    private static final String URL = "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1";

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Drops every table and lays out the schema again. */
    public static void reset() {
        try (Connection c = connect(); Statement st = c.createStatement();
             InputStream in = DB.class.getResourceAsStream("/fa-schema.sql")) {
            st.execute("drop all objects");
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!ddl.trim().isEmpty()) {
                    st.execute(ddl);
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T work(Work<T> work) {
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = connect()) {
                return work.run(c);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql.trim().replaceAll(";$", ""));
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /**
     * The route is ignored here, so every query and update goes to the one in-memory H2 database,
     * whereas the platform chooses the database from the route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return work(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(row));
            }
            return new DataSet(rows);
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        int count = work(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
        // The platform's DB keeps no such list; this stub logs each update in Store.CHANGES, which
        // is where the sql lines in the tests' expected output come from.
        Store.CHANGES.add("sql " + sql.trim() + " -> " + count + " row(s)");
        return count;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, params.get(i));
        }
        return counts;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
