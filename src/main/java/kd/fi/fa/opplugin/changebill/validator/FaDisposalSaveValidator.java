/*
 * Validates asset disposal bills on save. For each bill it rejects zero income together with zero
 * fare, and clear bills that came from a merge. It then checks that each detail row's clear bill
 * entry belongs to an audited clear bill and is not used by another disposal bill. Invoice numbers
 * must also be unique. Clear bill statuses for all bills are loaded in one query keyed by entry
 * id. The merge-source and already-disposed checks query the database per bill and per row.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 资产处置-保存校验器
 */
public class FaDisposalSaveValidator extends AbstractValidator{

    @Override
    public void validate() {


        // Entry ids from every bill are collected first so `getStatusMap` can fetch all clear bill
        // statuses in a single query.
        List<Long> entrysIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            DynamicObjectCollection detail = dyn.getDynamicObjectCollection("detail");
            // A set removes repeated references, so each clear bill id is passed only once to the
            // merge-source check.
            Set<Long>clearBillIdSet=new HashSet<>(detail.size());
            for (DynamicObject dynamicObject : detail) {
                //处置单child分录关联的是清理单分录id
                entrysIds.add(dynamicObject.getLong("clearbill.id"));
                clearBillIdSet.add(dynamicObject.getLong(Fa.dot("clearbill","id")));
            }
            // 处置收入和处置费用同时为0不允许保存。
            if (dyn.getBigDecimal("disposalincome").compareTo(BigDecimal.ZERO) == 0 && dyn.getBigDecimal("disposalfare").compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("处置收入和处置费用不能同时为0", "FaDisposalSaveValidator_2", "fi-fa-opplugin", new Object[0])));
            }
            checkClearBillSource(dataEntity,clearBillIdSet);
        }
        Map<Long,String> statusMap = getStatusMap(entrysIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            DynamicObjectCollection detail = dyn.getDynamicObjectCollection("detail");
            // One-based row number used in the already-disposed message.
            int rowIndex=1;
            for (DynamicObject dynamicObject : detail) {
                Long entrysId = dynamicObject.getLong("clearbill.id");
                // An entry with no match in the status map yields null, which also fails this test
                // and reports the non-audited error.
                if(!StringUtils.equals("C",statusMap.get(entrysId))){
                    this.addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("处置资产详情引用的清理单不为审核状态", "FaDisposalSaveValidator_3", "fi-fa-opplugin", new Object[0])));
                    // Only the first row with a non-audited clear bill is reported, and the rest
                    // of this bill's rows skip the already-disposed check.
                    break;
                }
                // 检查是否已经处置过，已经处置过的清理单，不允许再次发生处置。
                Long id = Long.parseLong(dataEntity.getBillPkId().toString());
                if(this.isDisposaled(entrysId,detail,id)){
                    this.addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("第%s行分录已被处置。", "FaClearBillSubmitValidator_13", "fi-fa-opplugin", new Object[0]),rowIndex));
                }
                rowIndex++;
            }

            //判断发票号码是否重复
            DynamicObjectCollection  invoice = dyn.getDynamicObjectCollection("invoice");
            int size = invoice.size();
            Boolean flag = false;
            // Compares every pair of invoices; empty numbers never count as duplicates. For
            // example, numbers A, empty, A match at i=0, y=2.
            for (int i = 0; i < size; i++) {
                for (int y = i+1; y < size; y++) {
                    String invoicenumberCur = invoice.get(i).getString("invoicenumber");
                    String invoicenumber = invoice.get(y).getString("invoicenumber");
                    if(StringUtils.isNotEmpty(invoicenumberCur) && StringUtils.isNotEmpty(invoicenumber)){
                        if(StringUtils.equals(invoicenumberCur,invoicenumber)){
                            this.addErrorMessage(dataEntity, String.format(ResManager
                                    .loadKDString("发票号码不能重复", "FaDisposalSaveValidator_4", "fi-fa-opplugin", new Object[0])));
                            flag=true;
                            break;
                        }
                    }
                }
                // The flag carries the inner break outward, so each bill gets at most one
                // duplicate-invoice message.
                if(flag){
                    break;
                }
            }
        }
    }

    /**
     * Adds one error listing every clear bill among the given ids whose clear source is the merge
     * value, so disposal of merged clear bills is refused.
     */
    private void checkClearBillSource(ExtendedDataEntity dataEntity, Set<Long> clearBillIdSet) {
        QFilter[]filters=new QFilter[]{
                new QFilter("detail_entry.id","in",clearBillIdSet),
                new QFilter("clearsource","=",FaClearSourceEnum.MERGE.name())};
        DynamicObjectCollection clearBills = QueryServiceHelper.query(
                "fa_clearbill", "billno", filters);
        if(CollectionUtils.isNotEmpty(clearBills)){
            // Bill numbers are joined with semicolons, for example two matches give "CB1;CB2"
            // inside the message.
            String billNos = clearBills.stream().map(t -> t.getString("billno")).collect(Collectors.joining(";"));
            String errorMessage = ResManager.loadKDString("清理单[%s]由合并单产生，不允许做资产处置。","FaDisposalSaveValidator_5",
                    "fi-fa-opplugin",new Object[0]);
            addErrorMessage(dataEntity,String.format(errorMessage, billNos));
        }
    }


    /**
     * Maps each clear bill detail entry id to the status of the clear bill holding it. Each query
     * row carries one entry, and if an id appears twice the later row overwrites the earlier one.
     */
    private Map<Long,String> getStatusMap(List<Long> entrysIds) {
        Map<Long,String> map=new HashMap<>(10);
        DynamicObjectCollection clearbills = QueryServiceHelper.query("fa_clearbill",
                "id,billstatus,detail_entry",new QFilter[]{
                new QFilter("detail_entry.id","in",entrysIds)});
        for (DynamicObject clearbill : clearbills) {
            map.put(clearbill.getLong("detail_entry"),
                    clearbill.getString("billstatus"));
        }
        return map;
    }

    /**
     * Returns true when any disposal bill other than the one with the given id references the
     * clear bill entry. When id is 0, every disposal bill referencing the entry counts.
     */
    private Boolean isDisposaled(Long entrysid, DynamicObjectCollection detail, Long id) {
        QFilter entryIdFilter = new QFilter("detail.clearbill.entrysid", "=", entrysid);
        QFilter disposalIdFilter = new QFilter("id", "!=", id);
        // 编辑状态数据不等于0，说明当前可能是有数据，并且是保存的状态，此时把自己过滤。
        if (id != 0L) {
            entryIdFilter.and(disposalIdFilter);
        }
        DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal",
                "id,detail.clearbill",
                new QFilter[]{entryIdFilter});
        return disposal!=null;
    }
}
