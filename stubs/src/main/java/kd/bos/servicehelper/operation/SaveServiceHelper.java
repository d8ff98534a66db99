/* Stand-in of the platform's SaveServiceHelper (host platform, not rebuilt): plain saves into the store, or the save operation with its plug-ins. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(new DynamicObject[]{obj});
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Host.execute("save", entity, objs, option);
    }
}
