/*
 * Cancels the processing of selected inventory difference entries and deletes the downstream
 * documents built from them. Selected row indexes arrive as a Base64-serialized int array in the
 * operation option; entries at those indexes in status C are collected, their downstream rows are
 * traced and grouped by target entity, and the operation is refused while any downstream real card
 * or clear bill is not in status A. The entries are then reset to A, each bill's status is
 * recomputed and saved, and downstream clear bills and then real cards are deleted, any failure
 * ending in a business exception.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class InvdifferOperationPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = "selectRows";
        // The indexes are deserialized before the data entities are checked, and the same indexes
        // are applied to the entry collection of every bill in the batch.
        int[] selectRows = (int[]) SerializationUtils.deSerializeFromBase64(getOption().getVariableValue(key));
        if (e.getDataEntities().length == 0) {
            return;
        }
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要取消处理的盘点记录。",
                    "InvdifferOperationPlugin_0", "fi-fa-opplugin", new Object[0]));
        }

        String sourceEntityNumber = billEntityType.getName();
        Set<Object> billIds = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            billIds.add(dataEntity.getPkValue());
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("fa_invdiffererentry");
            // Only entries in handle status C count as cancellable; entries at selected indexes in
            // any other status are skipped.
            Arrays.stream(selectRows).forEach((index) -> {
                DynamicObject entryDiffer = collection.get(index);
                if (entryDiffer != null
                        && entryDiffer.getString("handlestatus").equals("C")) {
                    entryIds.add(entryDiffer.getPkValue());
                }
            });
        }
        //选中行无可以取消处理的数据，直接中断
        if (entryIds.isEmpty()) {
            // Aborts when none of the selected rows was in status C, before any downstream lookup.
            throw new KDBizException(ResManager.loadKDString("没有可以取消处理的盘点记录，请重新选择。",
                    "InvdifferOperationPlugin_6", "fi-fa-opplugin", new Object[0]));
        }

        // 分录存在下游单据，异常提示不允许删除
        Map<String, HashSet<Long>> targetBillIds = new HashMap<>(16);
        // Converting the id sets to Long arrays requires every pk value to be a Long; any other
        // type makes toArray raise ArrayStoreException.
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(sourceEntityNumber, "fa_invdiffererentry", billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), null);
        for (BFRow bfRow : bfRows) {
            BFRowId bfRowId = bfRow.getId();
            ConvertDataService reader = new ConvertDataService();
            TableDefine tableDefine = reader.loadTableDefine(bfRowId.getMainTableId());
            // Resolves each row's main table to its entity number through the table definition and
            // groups the target bill ids by that number, so fa_card_real and fa_clearbill ids land
            // in separate sets.
            targetBillIds.computeIfAbsent(tableDefine.getEntityNumber(), v -> new HashSet<>(bfRows.size())).add(bfRowId.getBillId());
        }
        String realCard_EntityNumber =  "fa_card_real";
        String clearBill_EntityNumber = "fa_clearbill";
        OperateOption operateOption;
        DynamicObject[] dynamicObjects;
        // Starts empty so the later isEmpty checks work when no real card is downstream; replaced
        // by the tracked set when one is.
        HashSet<Long> realCard_Ids = new HashSet<>(16);
        if (targetBillIds.containsKey(realCard_EntityNumber)) {
            realCard_Ids = targetBillIds.get(realCard_EntityNumber);
            QFilter qFilter = new QFilter("id", "in", realCard_Ids);
            // Any downstream card whose billstatus is not A, the state the message calls temporary
            // save, blocks the cancel and its bill number is reported.
            qFilter.and("billstatus", "!=", "A");
            List<String> realBillNoList = QueryServiceHelper.query(realCard_EntityNumber, "billno",
                    qFilter.toArray()).stream().map(v -> v.getString("billno")).collect(Collectors.toList());

            if (!realBillNoList.isEmpty()) {
                // The list is formatted through its toString, so two blocking cards appear as e.g.
                // [C1, C2] in the message.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("存在下游不为暂存状态的实物卡片: %s ，不允许删除。", "InvdifferOperationPlugin_1", "fi-fa-opplugin", new Object[0]),
                        realBillNoList));

            }
        }

        HashSet<Long> clearBill_Ids = new HashSet<>(16);
        // Same check as for real cards, applied to downstream clear bills.
        if (targetBillIds.containsKey(clearBill_EntityNumber)) {
            clearBill_Ids = targetBillIds.get(clearBill_EntityNumber);
            QFilter qFilter = new QFilter("id", "in", clearBill_Ids);
            qFilter.and("billstatus", "!=", "A");
            List<String> clearBillNoList = QueryServiceHelper.query(clearBill_EntityNumber, "billno",
                    qFilter.toArray()).stream().map(v -> v.getString("billno")).collect(Collectors.toList());

            if (!clearBillNoList.isEmpty()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("存在下游不为暂存状态的清理单: %s ，不允许删除！",
                                "InvdifferOperationPlugin_2", "fi-fa-opplugin", new Object[0]),
                        clearBillNoList));
            }

        }
        dynamicObjects = e.getDataEntities();
        Object[] billIdArr = new Object[dynamicObjects.length];
        List<DynamicObject> saveData = new ArrayList<>(10);
        //处理盘点任务分录中已处理状态

        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection invdiffererentry = bill.getDynamicObjectCollection("fa_invdiffererentry");
            // Only the entries chosen above are reset to status A; other entries keep their
            // status.
            List<DynamicObject> entries = invdiffererentry.stream()
                    .filter(v -> entryIds.contains(v.getPkValue())).collect(Collectors.toList());
            for (DynamicObject entry : entries) {
                entry.set("handlestatus", "A");
            }
            // The bill becomes C only when every entry is A afterwards, otherwise E: entries [A,
            // C, C] with row 1 cancelled give 2 of 3 in A, so E; cancelling rows 1 and 2 gives 3
            // of 3, so C.
            long count = invdiffererentry.stream().filter(invdiffer -> invdiffer.getString("handlestatus").equals("A")).count();
            if (count != invdiffererentry.size()) {
                bill.set("billstatus", "E");

            }else {
                bill.set("billstatus", "C");

            }
            saveData.add(bill);
        }
        // billIdArr has one slot per data entity and the method returned earlier when there were
        // none, so this save runs whenever execution gets here. A refused save ends the operation
        // before any downstream bill is deleted.
        if (billIdArr.length > 0) {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "fa_invdiffer", saveData.toArray(new DynamicObject[0]), null);
            if (!saveResult.isSuccess()) {
                String errorSaveDetail = "";
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                    errorSaveDetail = errInfo.getMessage();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("保存盘点差异单失败！%s",
                        "InvdifferOperationPlugin_7", "fi-fa-opplugin", new Object[0]), errorSaveDetail));
            }
        }
        //删除下游单据
        if (realCard_Ids.isEmpty() && clearBill_Ids.isEmpty()) {
            // Reached after the save; when neither downstream set has ids, the operation ends with
            // this exception.
            throw new KDBizException(String.format(ResManager.loadKDString("不存在下游数据，请先做盘盈盘亏处理。",
                    "InvdifferOperationPlugin_5", "fi-fa-opplugin", new Object[0])));
        }

        // Clear bills are deleted before real cards, so a failed clear-bill delete throws before
        // any card delete is attempted.
        if (!clearBill_Ids.isEmpty()) {
            operateOption = OperateOption.create();
            operateOption.setVariableValue("deleteClearBillByUnAudit", "true");
            String errorClearDetail = "";
            OperationResult clearDelResult = OperationServiceHelper.executeOperate("delete", clearBill_EntityNumber, clearBill_Ids.toArray(), operateOption);
            // Fewer successful pk ids than requested means at least one delete failed; the loop
            // keeps only the last error or validation message, which goes into the exception text.
            if (clearDelResult.getSuccessPkIds().size() < clearBill_Ids.size()) {
                for (IOperateInfo errInfo : clearDelResult.getAllErrorOrValidateInfo()) {
                    errorClearDetail = errInfo.getMessage();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("同步删除下游清理单失败！%s",
                        "InvdifferOperationPlugin_4", "fi-fa-opplugin", new Object[0]), errorClearDetail));
            }
        }

        if (!realCard_Ids.isEmpty()) {
            operateOption = OperateOption.create();
            String errorRealDetail = "";
            // The real card delete carries the deleteRealCardByInvdiffer flag in its option;
            // failures are detected and reported the same way as for clear bills.
            operateOption.setVariableValue("deleteRealCardByInvdiffer", "true");
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", realCard_EntityNumber, realCard_Ids.toArray(), operateOption);

            if (delResult.getSuccessPkIds().size() < realCard_Ids.size()) {
                for (IOperateInfo errInfo : delResult.getAllErrorOrValidateInfo()) {
                    errorRealDetail = errInfo.getMessage();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("同步删除下游实物卡片单据失败！%s",
                        "InvdifferOperationPlugin_3", "fi-fa-opplugin", new Object[0]), errorRealDetail));
            }
        }
    }

}
