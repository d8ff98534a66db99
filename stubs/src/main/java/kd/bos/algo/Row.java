/* Stand-in of the platform's Row (host platform, not rebuilt): one row of a DataSet, columns found by name in any case. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("no column " + name);
        }
        return values.get(name);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
