/* Stand-in of the platform's SqlBuilder (host platform, not rebuilt): SQL text built up with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field in (?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" in (").append(String.join(",", Collections.nCopies(Math.max(values.length, 1), "?"))).append(')');
        params.addAll(values.length == 0 ? Collections.singletonList(null) : Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
