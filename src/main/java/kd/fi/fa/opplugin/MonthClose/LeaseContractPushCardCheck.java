/*
 * Period-close check that fails while lease contracts of the org still lack an audited financial
 * card. If the org's lease initialization starts after the checked period, it reports success at
 * once. Otherwise it loads matching contracts and treats every unaudited contract as unfinished.
 * An audited contract with an asset creation quantity of 1 is also unfinished. Any other audited
 * contract is unfinished only while one of its real cards is still in ADD status. Unfinished ids
 * make the result fail and are exposed through a serialized id filter for the contract view.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 租赁合同下推出卡片检查是否下推.
 */
public class LeaseContractPushCardCheck implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // The result starts as success, so the early return and an empty id set both report
        // success.
        CheckResult checkResult = new CheckResult();
        checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
        checkResult.setIsSuccess(Boolean.TRUE);
        Long orgId = context.getOrgId();
        Long assetBookPeriodId = context.getPeriodId();

        //租赁初始化启用期间晚于当前期间时不检查
        if (QueryServiceHelper.exists("fa_lease_init", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("startperiod", ">", assetBookPeriodId)})) {
            return checkResult;
        }

        // Contracts selected are in this org, not exempt, in business status A, not flagged isbak,
        // of source type A, and with a lease term starting on or before the period end.
        QFilter[] filters = {new QFilter("org", "=", orgId),
                new QFilter("isexempt", "=", Boolean.FALSE),
                new QFilter("bizstatus", "=", LeaseContractBizStatus.A.name()),
                new QFilter("isbak", "=", Boolean.FALSE),
                new QFilter("sourcetype", "=", "A"),
                new QFilter("leasetermstartdate", "<=", context.getPeriodEndDate())};
        String field = Fa.comma("id", "status", "assetqtycreate");
        DynamicObjectCollection data = QueryServiceHelper.query("fa_lease_contract", field, filters);

        // Holds the contracts to report; as a set, a contract added by more than one rule is
        // counted once.
        Set<Long> ids = new HashSet<>(data.size());
        Set<Long> trackIds = new HashSet<>(data.size());
        for (DynamicObject lease : data) {
            long id = lease.getLong("id");
            String status = lease.getString("status");
            // Any status other than C counts as unfinished without looking at cards.
            if (!BillStatus.C.name().equals(status)) {
                ids.add(id);
                continue;
            }
            int createQty = lease.getInt("assetqtycreate");
            // Example: an audited contract with assetqtycreate 1 is reported directly, while one
            // with 3 goes to trackIds for the card query.
            if (createQty == 1) {
                ids.add(id);
            } else {
                trackIds.add(id);
            }
        }
        // The real-card query runs only when there are tracked contracts, which avoids an "in"
        // filter with no values.
        if (!trackIds.isEmpty()) {
            // 查询下游出卡片
            QFilter[] qFilters = {new QFilter("srcbillid", "in", trackIds), new QFilter("bizstatus", "=", BizStatusEnum.ADD.name())};
            DynamicObjectCollection query = QueryServiceHelper.query("fa_card_real", "srcbillid", qFilters);
            // 实物卡片仍为新增状态的合同也视为未完成
            Set<Long> leaseIds = query.stream().map(v -> v.getLong("srcbillid")).collect(Collectors.toSet());
            ids.addAll(leaseIds);
        }

        // Example: two unaudited contracts plus one tracked contract with an ADD card give a
        // failure message with count 3.
        if (!ids.isEmpty()) {
            checkResult.setOnlineViewId("fa_lease_contract");
            QFilter idFilter = new QFilter("id", "in", ids);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());

            checkResult.setMessages(Collections.singletonList(buildFailMsg(ids.size())));
            checkResult.setIsSuccess(Boolean.FALSE);
        }

        return checkResult;
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("合同全部下推完成。", "LeaseContractPushCardCheck_0", "bos-ext-fi");
    }

    private static String buildFailMsg(int count) {
        return ResManager.loadKDString("存在%s张合同还未生成审核财务卡片。", "LeaseContractPushCardCheck_1", "bos-ext-fi", count);
    }
}
