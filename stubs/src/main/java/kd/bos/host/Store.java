/*
 * Stand-in of the platform's data layer (host platform, not rebuilt): entity types built from the
 * data file's shapes, and an in-memory store of their rows. Stored rows hold references as ids;
 * every load hands out a fresh copy, and every save or delete is logged for the runner to print.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows live only in static in-memory maps and are emptied by reset, unlike the platform's data
 * layer, which reads and writes its database.
 */
public final class Store {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    /** What saves and deletes changed, in order. */
    public static final List<String> CHANGES = new ArrayList<>();

    private Store() {
    }

    public static void reset() {
        TYPES.clear();
        ROWS.clear();
        CHANGES.clear();
    }

    /** The tables as they stand; stored rows are replaced, never changed, so a copy of each table keeps them. */
    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        ROWS.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Puts the tables back as the snapshot took them; the changes printed so far are then marked as rolled back. */
    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        ROWS.clear();
        ROWS.putAll(snapshot);
        CHANGES.add("rollback");
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("no entity shape " + entity + " in the data file");
        }
        return type;
    }

    public static java.util.Set<String> entityNames() {
        return TYPES.keySet();
    }

    public static boolean hasType(String entity) {
        return TYPES.containsKey(entity);
    }

    /** Builds entity types from {"entity": {"field": "text|long|int|decimal|amount|date|bool|ref:E|org:E|user:E", "entry": {...}}}. */
    public static void defineTypes(JsonObject shapes) {
        for (Map.Entry<String, JsonElement> shape : shapes.entrySet()) {
            JsonObject fields = shape.getValue().getAsJsonObject();
            boolean basedata = fields.has("@basedata");
            MainEntityType type = basedata ? new BasedataEntityType(shape.getKey()) : new MainEntityType(shape.getKey());
            fill(type, fields);
            TYPES.put(shape.getKey(), type);
        }
    }

    private static void fill(DynamicObjectType type, JsonObject fields) {
        type.registerSimpleProperty(prop(new LongProp(), "id"));
        if (type instanceof EntryType) {
            type.registerSimpleProperty(prop(new IntegerProp(), "seq"));
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (field.getKey().startsWith("@")) {
                continue;
            }
            if (field.getValue().isJsonObject()) {
                EntryType entryType = new EntryType(field.getKey());
                fill(entryType, field.getValue().getAsJsonObject());
                EntryProp entryProp = prop(new EntryProp(), field.getKey());
                entryProp.setItemType(entryType);
                type.registerSimpleProperty(entryProp);
                continue;
            }
            String kind = field.getValue().getAsString();
            String[] parts = kind.split(":");
            DynamicProperty prop;
            switch (parts[0]) {
                case "long": prop = new LongProp(); break;
                case "int": prop = new IntegerProp(); break;
                case "decimal": prop = new DecimalProp(); break;
                case "amount": prop = new AmountProp(); break;
                case "date": prop = new DateProp(); break;
                case "bool": prop = new BooleanProp(); break;
                case "ref": prop = new BasedataProp(); break;
                case "org": prop = new OrgProp(); break;
                case "user": prop = new UserProp(); break;
                case "text": prop = new DynamicProperty(); break;
                default: throw new IllegalArgumentException("unknown field kind " + kind);
            }
            if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setBaseEntityId(parts[1]);
            }
            type.registerSimpleProperty(prop(prop, field.getKey()));
        }
    }

    private static <P extends DynamicProperty> P prop(P prop, String name) {
        prop.setName(name);
        return prop;
    }

    /** Loads {"entity": [{"id": 1, "field": value, "entry": [{...}]}]} into the store. */
    public static void loadRows(JsonObject rows) {
        for (Map.Entry<String, JsonElement> list : rows.entrySet()) {
            MainEntityType type = type(list.getKey());
            for (JsonElement row : list.getValue().getAsJsonArray()) {
                DynamicObject obj = fromJson(type, row.getAsJsonObject());
                table(type.getName()).put(obj.getPkValue(), obj);
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            DynamicProperty prop = type.getProperty(field.getKey());
            if (prop == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + field.getKey());
            }
            JsonElement value = field.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (JsonElement row : value.getAsJsonArray()) {
                    DynamicObject entryRow = fromJson(rows.getDynamicObjectType(), row.getAsJsonObject());
                    entryRow.getValues().putIfAbsent("seq", rows.size() + 1);
                    if (Long.valueOf(0L).equals(entryRow.getPkValue())) {
                        entryRow.set("id", newId());
                    }
                    rows.add(entryRow);
                }
            } else {
                obj.set(field.getKey(), value.isJsonNull() ? null : scalar(prop, value));
            }
        }
        if (Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", newId());
        }
        if (obj.getPkValue() instanceof Long && (Long) obj.getPkValue() > IDS.get()) {
            IDS.set((Long) obj.getPkValue());
        }
        return obj;
    }

    private static Object scalar(DynamicProperty prop, JsonElement value) {
        if (prop instanceof DecimalProp) {
            return value.getAsBigDecimal();
        }
        if ((prop instanceof LongProp || prop instanceof BasedataProp) && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsLong();
        }
        if (prop instanceof IntegerProp) {
            return value.getAsInt();
        }
        if (prop instanceof BooleanProp) {
            return value.getAsBoolean();
        }
        if (prop instanceof DateProp) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(value.getAsString());
            } catch (ParseException ex) {
                throw new IllegalArgumentException("date expected as yyyy-MM-dd: " + value, ex);
            }
        }
        return value.getAsString();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : pk;
    }

    /** A fresh copy of a stored row, or null when none has that id. */
    public static DynamicObject loadRef(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            return (DynamicObject) pk;
        }
        DynamicObject stored = hasType(entity) ? table(entity).get(key(pk)) : null;
        if (stored == null) {
            return null;
        }
        DynamicObject loaded = copy(stored, stored.getDataEntityType(), true);
        loaded.getDataEntityState().setFromDatabase(true);
        return loaded;
    }

    /** A bill as a form hands it to an operation: read from the database when a row with its id is stored, else new. */
    public static DynamicObject form(String entity, JsonObject row) {
        DynamicObject obj = copy(fromJson(type(entity), row), type(entity), true);
        obj.getDataEntityState().setFromDatabase(table(entity).containsKey(key(obj.getPkValue())));
        return obj;
    }

    public static List<DynamicObject> load(String entity, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadRef(entity, pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Copies a row; stored copies hold references as ids, loaded ones read them from the store when first used. */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean forLoad) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rows.getDynamicObjectType(), forLoad));
                }
                continue;
            }
            if (value instanceof DynamicObject && !forLoad) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, ((DynamicObject) value).getDataEntityType(), true);
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            }
            target.getValues().put(e.getKey(), value);
        }
        return target;
    }

    /** Saves objects of their own entity types, giving new ids to rows that have none. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            giveIds(obj);
            String entity = obj.getDataEntityType().getName();
            DynamicObject before = table(entity).get(key(obj.getPkValue()));
            DynamicObject stored = copy(obj, type(entity), false);
            table(entity).put(key(obj.getPkValue()), stored);
            CHANGES.add("save " + entity + " " + obj.getPkValue() + " " + diff(before, stored));
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || Integer.valueOf(0).equals(pk)) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::giveIds);
            }
        }
    }

    private static String diff(DynamicObject before, DynamicObject after) {
        StringBuilder sb = new StringBuilder(before == null ? "(new)" : "");
        for (Map.Entry<String, Object> e : after.getValues().entrySet()) {
            Object old = before == null ? null : before.getValues().get(e.getKey());
            Object now = e.getValue();
            if (now instanceof DynamicObjectCollection) {
                int oldSize = old == null ? 0 : ((DynamicObjectCollection) old).size();
                if (oldSize != ((DynamicObjectCollection) now).size()) {
                    sb.append(' ').append(e.getKey()).append(" rows ").append(oldSize).append("->").append(((DynamicObjectCollection) now).size());
                } else if (old != null && !String.valueOf(old).equals(String.valueOf(now))) {
                    sb.append(' ').append(e.getKey()).append(" rows changed");
                }
            } else if (before == null ? now != null && !"".equals(now) : !String.valueOf(old).equals(String.valueOf(now))) {
                sb.append(' ').append(e.getKey()).append('=').append(before == null ? "" : text(old) + "->").append(text(now));
            }
        }
        return sb.toString();
    }

    private static String text(Object value) {
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : String.valueOf(value);
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (table(entity).remove(key(pk)) != null) {
                CHANGES.add("delete " + entity + " " + pk);
                count++;
            }
        }
        return count;
    }

    /** Ids of the rows of which some combination of entry rows meets every filter. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : select(entity, new String[]{"id"}, filters)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * One result row per stored row and per combination of rows of the entries that the fields or
     * filters name (an empty entry still gives one row with its fields empty), kept when every
     * filter holds; each field's value is read along its dotted path, references as ids.
     */
    public static List<Map<String, Object>> select(String entity, String[] fields, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<String> paths = new ArrayList<>(Arrays.asList(fields));
        List<QFilter> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(filter);
                paths.addAll(filter.properties());
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType owner = type;
            String entry = "";
            for (String segment : path.trim().split("\\.")) {
                if (!(owner.getProperty(segment) instanceof EntryProp)) {
                    break;
                }
                entry = entry.isEmpty() ? segment : entry + "." + segment;
                if (!entries.contains(entry)) {
                    entries.add(entry);
                }
                owner = ((EntryProp) owner.getProperty(segment)).getItemType();
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            for (Map<String, DynamicObject> context : contexts(stored, entries)) {
                if (conditions.stream().allMatch(f -> f.test(p -> read(stored, context, p)))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : fields) {
                        row.put(field, read(stored, context, field));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * The combinations of entry rows, keyed by entry name; rows of an entry nested in another
     * ("entry.subentry") come from the row of its parent entry in the same combination.
     */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject stored, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String name = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            if (dot < 0) {
                for (DynamicObject row : rowsOf(stored, name)) {
                    for (Map<String, DynamicObject> context : result) {
                        next.add(with(context, name, row));
                    }
                }
            } else {
                String parent = entry.substring(entry.lastIndexOf('.', dot - 1) + 1, dot);
                for (Map<String, DynamicObject> context : result) {
                    for (DynamicObject row : rowsOf(context.get(parent), name)) {
                        next.add(with(context, name, row));
                    }
                }
            }
            result = next;
        }
        return result;
    }

    /** The rows of the owner's entry, or one empty row when it has none. */
    private static List<DynamicObject> rowsOf(DynamicObject owner, String entry) {
        List<DynamicObject> rows = owner == null ? new ArrayList<>() : new ArrayList<>(owner.getDynamicObjectCollection(entry));
        if (rows.isEmpty()) {
            rows.add(null);
        }
        return rows;
    }

    private static Map<String, DynamicObject> with(Map<String, DynamicObject> context, String entry, DynamicObject row) {
        Map<String, DynamicObject> result = new HashMap<>(context);
        result.put(entry, row);
        return result;
    }

    /** Reads a dotted path from a stored row; a path ending on a reference gives its id. */
    public static Object read(DynamicObject stored, Map<String, DynamicObject> context, String path) {
        DynamicObject current = stored;
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            if (current == null) {
                return null;
            }
            String segment = segments[i];
            DynamicProperty prop = current.getDataEntityType().getProperty(segment);
            if (prop instanceof EntryProp) {
                current = context.get(segment);
                if (i == segments.length - 1) {
                    return current == null ? null : current.getPkValue();
                }
                continue;
            }
            if (prop == null && segment.endsWith("_id")) {
                segment = segment.substring(0, segment.length() - 3);
                prop = current.getDataEntityType().getProperty(segment);
            }
            if (prop == null) {
                throw new IllegalArgumentException(current.getDataEntityType().getName() + " has no field " + segment);
            }
            Object value = current.getValues().get(segment);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (i == segments.length - 1) {
                return value;
            }
            if (!(prop instanceof BasedataProp)) {
                return null;
            }
            String target = ((BasedataProp) prop).getBaseEntityId();
            current = value == null || !hasType(target) ? null : table(target).get(key(value));
        }
        return current;
    }

    /** A query's result rows as objects whose properties are the fields' names or aliases ("path alias" or "path as alias"). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        String[] specs = fields.split(",");
        String[] paths = new String[specs.length];
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String[] names = new String[specs.length];
        for (int i = 0; i < specs.length; i++) {
            String[] words = specs[i].trim().split("\\s+");
            paths[i] = words[0];
            names[i] = words[words.length - 1];
            DynamicProperty prop = new DynamicProperty() {
                @Override
                public Object getDefaultValue() {
                    return null;
                }
            };
            prop.setName(names[i]);
            rowType.registerSimpleProperty(prop);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : select(entity, paths, filters)) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < paths.length; i++) {
                obj.getValues().put(names[i], row.get(paths[i]));
            }
            result.add(obj);
        }
        // Only the first word of orderBy is used as the sort field, and only a second word equal
        // to "desc" reverses the order, unlike the platform's query, which orders by every field
        // listed.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> {
                Object x = a.getValues().get(order[0]);
                Object y = b.getValues().get(order[0]);
                if (x instanceof Number && y instanceof Number) {
                    return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
                }
                return x instanceof Comparable && y != null ? ((Comparable<Object>) x).compareTo(y) : String.valueOf(x).compareTo(String.valueOf(y));
            };
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return result;
    }
}
