/*
 * Stand-in of the platform's DynamicObject (host platform, not rebuilt): a map of property values
 * shaped by its type. A base data reference holds either the loaded object or only its id, which is
 * loaded from the store when first read; "name_id" reads the id of reference "name", and a dotted
 * path walks through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this)
                    : prop.getDefaultValue());
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The raw values, references possibly unloaded; for the host stand-in. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty named = values.containsKey(name) ? null : type.getProperty(name);
        if (named != null) {
            name = named.getName();
        }
        if (values.containsKey(name)) {
            Object value = values.get(name);
            DynamicProperty prop = type.getProperty(name);
            if (value != null && !(value instanceof DynamicObject) && prop instanceof BasedataProp) {
                value = Store.loadRef(((BasedataProp) prop).getBaseEntityId(), value);
                values.put(name, value);
            }
            return value;
        }
        if (name.toLowerCase().endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type.getProperty(name) == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** A text value, such as a change bill's after-value, is read as a yyyy-MM-dd date. */
    public Date getDate(String name) {
        Object value = get(name);
        try {
            return value instanceof String ? ("".equals(value) ? null : new SimpleDateFormat("yyyy-MM-dd").parse((String) value)) : (Date) value;
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + value, e);
        }
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
