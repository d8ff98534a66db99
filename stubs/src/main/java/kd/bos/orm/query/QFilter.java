/*
 * Stand-in of the platform's QFilter (host platform, not rebuilt): a condition on a property path,
 * joined with others by and/or, evaluated in memory by the store against each row it reads.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its nested ones read. */
    public List<String> properties() {
        List<String> result = new ArrayList<>();
        result.add(property);
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).properties());
        }
        return result;
    }

    /** Evaluates left to right: "and" binds a nested filter to the result so far, "or" starts an alternative. */
    public boolean test(Function<String, Object> reader) {
        boolean result = compare(reader.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return actual != null && !same(actual, value);
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return actual != null && values(value).stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                // The pattern becomes a Java regex, so characters such as "." or "(" keep their
                // regex meaning here, unlike SQL LIKE, where only "%" and "_" are wildcards.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long) {
            return BigDecimal.valueOf((Long) v);
        }
        try {
            return new BigDecimal(v.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Long) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The filter as JSON text, as the platform hands filters to a view. */
    public String toSerializedString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
