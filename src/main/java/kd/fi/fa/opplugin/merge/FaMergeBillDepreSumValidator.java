/*
 * Stops a merge bill operation when depreciation summaries of its organization already have
 * vouchers for the merge period or later; on unaudit it also stops when the merge bill itself has
 * a voucher. Bills are grouped by organization and merge period, so the summary query and the
 * voucher check run once per org and period. The resulting message is then attached to every bill
 * of that org and period.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单折旧汇总凭证校验器
 */
public class FaMergeBillDepreSumValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the unaudit operation checks the bill's own voucher; other operations go straight
        // to the summary check.
        if ("unaudit".equalsIgnoreCase(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object mergeBillId = dataEntity.getDataEntity().getPkValue();
                // The bill's own voucher check is made one bill at a time, with a single-element
                // id list.
                boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(mergeBillId), "fa_mergebill");
                if (hasVoucher) {
                    addErrorMessage(dataEntity
                            , ResManager.loadKDString("资产合并单已生成凭证，不允许反审核。", "FaMergeBillDepreSumValidator_1", "fi-fa-opplugin", new Object[0]));
                }
            }
        }

        Set<List<Long>> orgPeriods = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            // Each merge period of an organization is checked on its own.
            orgPeriods.add(Arrays.asList(orgId, mergeBill.getLong(Fa.id("mergeperiod"))));
        }
        Map<List<Long>, String> org2MsgMap = new HashMap<>(orgPeriods.size());
        for (List<Long> orgPeriod : orgPeriods) {
            Long orgId = orgPeriod.get(0);
            Long periodId = orgPeriod.get(1);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // The comparison is on period id values: with the parameter on, only ids greater than
            // the merge period match; with it off, the merge period itself is included.
            boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            QFilter periodFilter;
            if (enableSumMutilVoucher) {
                periodFilter = new QFilter("period", ">", periodId);
            } else {
                periodFilter = new QFilter("period", ">=", periodId);
            }
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{
                    orgFilter, periodFilter
            });
            List<Object> depreSumIds = depreSumList.stream().map(v -> v.get("id")).collect(Collectors.toList());
            // One voucher check covers all summary ids found for the org, and the message chosen
            // matches the comparison that was used.
            boolean hasVoucher = FaDepreUtil.hashVouncherV2(depreSumIds, "fa_depre_sum");
            if (hasVoucher) {
                if (enableSumMutilVoucher) {
                    org2MsgMap.put(orgPeriod, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaMergeBillDepreSumValidator_0", "fi-fa-opplugin", new Object[0]));
                } else {
                    org2MsgMap.put(orgPeriod,
                            ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FaMergeBillDepreSumValidator_2", "fi-fa-opplugin", new Object[0]));
                }
            }
        }

        // A final pass copies the per-org and period message onto each bill, so every bill of a
        // failing org and period gets the error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            String msg = org2MsgMap.get(Arrays.asList(orgId, mergeBill.getLong(Fa.id("mergeperiod"))));
            if (msg != null) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
