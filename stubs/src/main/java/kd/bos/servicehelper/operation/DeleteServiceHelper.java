/* Stand-in of the platform's DeleteServiceHelper (host platform, not rebuilt): plain deletes from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Store.ids(entity, filters).toArray());
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
