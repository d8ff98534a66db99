/* Stand-in of the platform's CloneUtils (host platform, not rebuilt): a deep copy of an object and its entry rows, ids cleared on request. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject to = new DynamicObject(from.getDataEntityType());
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row));
                }
            } else {
                to.getValues().put(e.getKey(), value);
            }
        }
        if (clearPrimaryKeyValue) {
            to.set("id", 0L);
        }
        return to;
    }
}
