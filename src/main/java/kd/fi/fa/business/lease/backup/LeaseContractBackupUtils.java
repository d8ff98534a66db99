package kd.fi.fa.business.lease.backup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Backups of lease contracts: a backup is a copy of a contract (fa_lease_contract with isbak set)
 * that names its contract in oricontract, with the contract's payment plan.
 */
public class LeaseContractBackupUtils {

    private static final String ENTITY = "fa_lease_contract";

    /** The values that belong to a contract or a backup itself and are never copied between them. */
    private static final Set<String> OWN_FIELDS = Set.of("id", "isbak", "oricontract");

    /** A new, unsaved backup of the contract. */
    public static DynamicObject newBackup(DynamicObject contract) {
        DynamicObject backup = (DynamicObject) new CloneUtils(true, true).clone(contract);
        backup.set("isbak", true);
        backup.set("oricontract", contract.getPkValue());
        return backup;
    }

    /** Copies the terms and the payment plan of one contract onto another. */
    public static void copyContract(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> value : from.getValues().entrySet()) {
            if (OWN_FIELDS.contains(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(value.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    rows.add((DynamicObject) new CloneUtils(true, true).clone(row));
                }
            } else {
                to.set(value.getKey(), value.getValue());
            }
        }
    }

    /** Each contract takes back the terms of its before-change backup; the after-change backup is used up. */
    public static void restore(List<RestoreLeaseContractInfo> infoList) {
        for (RestoreLeaseContractInfo info : infoList) {
            DynamicObject before = BusinessDataServiceHelper.loadSingle(info.getBeforeBackupedContrId(), ENTITY);
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(before.getLong("oricontract_id"), ENTITY);
            copyContract(before, contract);
            SaveServiceHelper.save(new DynamicObject[]{contract});
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY),
                infoList.stream().map(RestoreLeaseContractInfo::getAfterBackupedContrId).toArray());
    }

    /** Deletes the before-change backups. */
    public static void deleteFirstBack(List<Long> befContractIds) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), befContractIds.toArray());
    }
}
