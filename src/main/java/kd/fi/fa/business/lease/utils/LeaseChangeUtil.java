package kd.fi.fa.business.lease.utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;

/**
 * The change backup contract of a lease change bill (fa_lease_change_bill.changebakcontract): the
 * backup of the lease contract that the change edits. The change form hands the contract's terms
 * after the change to the operation as the option changeBakContract (JSON: field to value).
 */
public class LeaseChangeUtil {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();

    private static final Type VALUES = new TypeToken<Map<String, Object>>() { }.getType();

    /** Change items (fa_lease_change_bill.changeitems) that change the payment plan: A rent, B lease term. */
    private static final String[] PAY_PLAN_ITEMS = {"A", "B"};

    /** Each bill's change backup contract, made from its contract when it has none, takes the changed terms and is saved. */
    public static void updateChangeBakContract(OperateOption option, BeginOperationTransactionArgs e) {
        Map<String, Object> changed = getChangedValues(option);
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject changeBakContract = getChangedContract(bill, changed);
            SaveServiceHelper.save(new DynamicObject[]{changeBakContract});
            bill.set("changebakcontract", changeBakContract);
        }
    }

    /** Deletes the change backup contracts of the bills. */
    public static void deleteChangeBakContract(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
            if (changeBakContract != null) {
                ids.add(changeBakContract.getPkValue());
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_contract"), ids.toArray());
    }

    /** The contract after the change of the (first) bill, unsaved: its change backup contract with the changed terms; null without bills. */
    public static DynamicObject getAftContractForValidate(OperateOption option, AddValidatorsEventArgs e) {
        if (e.getDataEntities().length == 0) {
            return null;
        }
        return getChangedContract(e.getDataEntities()[0], getChangedValues(option));
    }

    /** Whether the bill's change items include one that changes the payment plan. */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        String changeItems = bill.getString("changeitems");
        if (changeItems == null) {
            return false;
        }
        for (String item : changeItems.split(",")) {
            for (String payPlanItem : PAY_PLAN_ITEMS) {
                if (payPlanItem.equals(item.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, Object> getChangedValues(OperateOption option) {
        return GSON.fromJson(option.getVariableValue("changeBakContract", null), VALUES);
    }

    /** The stored change backup contract of the bill, or a new backup of its contract, with the changed values (none when null). */
    private static DynamicObject getChangedContract(DynamicObject bill, Map<String, Object> changed) {
        DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
        DynamicObject contract = changeBakContract != null
                ? BusinessDataServiceHelper.loadSingle(changeBakContract.getPkValue(), "fa_lease_contract")
                : LeaseContractBackupUtils.newBackup(
                        BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("leasecontract").getPkValue(), "fa_lease_contract"));
        if (changed != null) {
            changed.forEach(contract::set);
        }
        return contract;
    }
}
