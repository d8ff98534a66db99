/*
 * Stand-in of the platform's ORM (host platform, not rebuilt): new objects of the store's entity
 * types and new ids from the store's sequence.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }
}
