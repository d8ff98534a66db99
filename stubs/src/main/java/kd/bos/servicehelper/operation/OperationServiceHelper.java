/* Stand-in of the platform's OperationServiceHelper (host platform, not rebuilt): runs an operation with the plug-ins the data file registers for it. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Host.execute(operationKey, entity, objs, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return Host.execute(operationKey, entity, Store.load(entity, pks).toArray(new DynamicObject[0]), option);
    }
}
