/*
 * Period-close check that fails when the org has lease contracts still in rent settle status A.
 * Matching contracts must not be in business status B, must not be of source type C, and must have
 * a lease term starting on or before the period end. On failure, the matching ids are serialized
 * into a filter for the contract view and their count is put into the message. Otherwise the
 * result reports success.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;

/**
 * Description : 月结检查，检查是否存在未计息的合同
 */
public class LeaseContractRentSettleCheck implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {

        Long orgId = context.getOrgId();
        QFilter[] filters = {new QFilter("org", "=", orgId),
                new QFilter("rentsettlestatus", "=", LeaseContractRentSettleStatus.A.name()),
                new QFilter("bizstatus", "!=", LeaseContractBizStatus.B.name()),
                new QFilter("sourcetype", "!=", "C"),
                new QFilter("leasetermstartdate", "<=", context.getPeriodEndDate())};
        // Only ids are needed, both for the view filter and for the count.
        DynamicObjectCollection data = QueryServiceHelper.query("fa_lease_contract", "id", filters);

        CheckResult checkResult = new CheckResult();
        if (!data.isEmpty()) {
            // The ids go into a set for the view filter, while the message count uses the number
            // of returned rows.
            Set<Long> billIds = data.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            checkResult.setOnlineViewId("fa_lease_contract");
            QFilter idFilter = new QFilter("id", "in", billIds);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());

            checkResult.setMessages(Collections.singletonList(buildFailMsg(data.size())));
            checkResult.setIsSuccess(Boolean.FALSE);
        } else {
            checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
            checkResult.setIsSuccess(Boolean.TRUE);
        }
        return checkResult;
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("不存在未计息的合同。", "LeaseContractRentSettleCheck_1", "bos-ext-fi");
    }

    private static String buildFailMsg(int count) {
        return ResManager.loadKDString("存在%s张未计息的合同。", "LeaseContractRentSettleCheck_0", "bos-ext-fi", count);
    }

}
