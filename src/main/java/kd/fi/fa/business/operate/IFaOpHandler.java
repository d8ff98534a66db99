package kd.fi.fa.business.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The work of a bill operation that runs under a function lock.
 */
public interface IFaOpHandler {
    void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams);
}
