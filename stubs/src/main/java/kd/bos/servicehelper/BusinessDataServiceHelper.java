/* Stand-in of the platform's BusinessDataServiceHelper (host platform, not rebuilt): whole objects loaded from the store; the cache is the store itself. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored and whole objects come back, unlike the platform, which loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, filters);
    }

    /**
     * The orderBy argument is ignored, so rows come in the store's order, unlike the platform,
     * which sorts them by it.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, filters);
    }

    private static DynamicObject[] load(String entity, QFilter[] filters) {
        return Store.load(entity, Store.ids(entity, filters).toArray()).toArray(new DynamicObject[0]);
    }

    /** Each object once, as the platform loads it, however often its id is given. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return Store.load(type.getName(), Arrays.stream(pks).distinct().toArray()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadRef(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return Store.loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(Store.load(entity, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(IDataEntityType type, QFilter[] filters) {
        return loadFromCache(type.getName(), "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byId(List.of(load(entity, filters)));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objs.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }
}
