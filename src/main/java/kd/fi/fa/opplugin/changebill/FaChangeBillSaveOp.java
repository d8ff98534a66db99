/*
 * Server-side save operation for the asset change bill. It loads every field of the bill and
 * validates each bill before saving. Inside the transaction it updates master ids on field-change
 * rows and the business status of the cards in realentry. Two public helpers rebuild realentry and
 * finentry rows from the field-change rows, grouping fin cards by real card.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Set to the current clock time when properties are prepared.
     */
    long curTime = 0l;
    private static final Log log = LogFactory.getLog(FaChangeBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        curTime = System.currentTimeMillis();
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Adds every field of the bill entity, so the validator and transaction steps can read any
        // property.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each bill must pass the operable check on its real cards and must yield a
                // non-empty card change map; otherwise the error is attached to that bill.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 校验变更单据待处理单据
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "realentry", "realcard.masterid", "fa_change_dept");
                    DynamicObject bill = dataEntity.getDataEntity();
                    Map<Long, List<DynamicObject>> changeMap = FaChangeBillSubmitOp.getCardChangeMap(bill);
                    if (changeMap.size() == 0){
                        addErrorMessage(dataEntity, ResManager.loadKDString("没有变更信息。", "FaChangeBillSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs before the status update, setting master ids on the field-change rows from their
        // realcard1 cards.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "fieldentry", "realcard1");
        // Updates the business status of the real cards in realentry, passing CHG and READY.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
    }

    /**
     * Appends one realentry row per real card id from getReal2FinCardMap, with realcard and
     * aftrealcard both set to that id. Each fin card gets one finentry subrow carrying its
     * currency and depreciation-use ids. Existing rows are not cleared, and row order follows the
     * returned HashMap rather than the field-change order.
     */
    public void setChangeCardDetail(DynamicObject billDy) {
        // 得到所有卡片数据
        Map<Long, List<DynamicObject>> changeCardMap = getReal2FinCardMap(billDy);
        for (Map.Entry<Long, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
            DynamicObjectCollection realEntries = billDy.getDynamicObjectCollection("realentry");
            DynamicObject realEntry = realEntries.addNew();
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            realEntry.set("realcard", realMap.getKey());
            realEntry.set("aftrealcard", realMap.getKey());
            for (DynamicObject finDy : realMap.getValue()) {
                Long currencyId = finDy.getDynamicObject("currency").getLong("id");
                Long depreuseId = finDy.getDynamicObject("depreuse").getLong("id");
                DynamicObject finEntry = finEntries.addNew();
                finEntry.set("fincard", finDy.getPkValue());
                finEntry.set("currency", currencyId);
                finEntry.set("depreuse", depreuseId);
            }
        }

    }

    /**
     * 变更单中使用同一个实务卡片的可能不止一个财务卡片,按照实务卡片分组
     *
     * @param billDy
     */
    public Map<Long, List<DynamicObject>> getReal2FinCardMap(DynamicObject billDy) {
        // Groups fin cards under the id of their real card, skipping rows that lack either card
        // and keeping each fin card only the first time it appears. For example, rows (R1,F1),
        // (R1,F1) and (R1,F2) give {R1: [F1, F2]}.
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        List<Long> finIds = new ArrayList<>();
        // 按照变更字段获取实物卡片
        DynamicObjectCollection fieldDys = billDy.getDynamicObjectCollection("fieldentry");
        // 按照实物卡片分组 针对多实物卡片变更也同一财务卡片不进行变更
        for (int i = 0; i < fieldDys.size(); i++) {
            DynamicObject realCard = fieldDys.get(i).getDynamicObject("realcard1");
            DynamicObject finCard = fieldDys.get(i).getDynamicObject("fincard1");
            if (realCard == null || finCard == null) {
                continue;
            }
            Long finID = finCard.getLong("id");
            Long realID = realCard.getLong("id");
            if (finIds.contains(finID)) {
                continue;
            }
            if (result.containsKey(realID)) {
                result.get(realID).add(finCard);
            } else {
                ArrayList<DynamicObject> curInitFinLst = new ArrayList<>();
                curInitFinLst.add(finCard);
                result.put(realID, curInitFinLst);
            }
            finIds.add(finID);
        }
        return result;
    }
}
