package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * Rules of lease contract change bills (fa_lease_change_bill).
 */
public class LeaseChangeBillValidator {

    /**
     * A submitted change names its change items, takes effect within the original contract's lease
     * term, and leaves the contract a lease term that lasts until the change takes effect.
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject aftContract, DynamicObject oriContract) {
        List<String> errors = new ArrayList<>(3);
        String billNo = bill.getString("billno");
        String changeItems = bill.getString("changeitems");
        if (changeItems == null || changeItems.replace(",", "").trim().isEmpty()) {
            errors.add(String.format(ResManager.loadKDString("变更单[%s]未选择变更事项。", "LeaseChangeBillValidator_0",
                    "fi-fa-business"), billNo));
        }
        Date effectiveDate = bill.getDate("effectivedate");
        if (effectiveDate == null || DateUtil.compareShortDate(effectiveDate, oriContract.getDate("leasetermstartdate")) < 0
                || DateUtil.compareShortDate(effectiveDate, oriContract.getDate("leasetermenddate")) > 0) {
            errors.add(String.format(ResManager.loadKDString("变更单[%s]的生效日期须在原合同的租赁期内。",
                    "LeaseChangeBillValidator_1", "fi-fa-business"), billNo));
        } else if (aftContract != null && DateUtil.compareShortDate(aftContract.getDate("leasetermenddate"), effectiveDate) < 0) {
            errors.add(String.format(ResManager.loadKDString("变更单[%s]变更后的租赁结束日早于生效日期。",
                    "LeaseChangeBillValidator_2", "fi-fa-business"), billNo));
        }
        return errors;
    }

    /** The number of another audited change bill of the same contract that takes effect on or after this bill; null when there is none. */
    public static String getLaterAuditedBillNo(DynamicObject bill) {
        return getOtherBillNo(bill, new QFilter("billstatus", "=", "C")
                .and(new QFilter("effectivedate", ">=", bill.getDate("effectivedate"))));
    }

    /** The number of another change bill of the same contract that meets the condition; null when there is none. */
    public static String getOtherBillNo(DynamicObject bill, QFilter condition) {
        QFilter filter = new QFilter("leasecontract", "=", bill.getDynamicObject("leasecontract").getPkValue())
                .and(condition).and(new QFilter("id", "!=", bill.getPkValue()));
        DynamicObject other = QueryServiceHelper.queryOne("fa_lease_change_bill", "billno", filter.toArray());
        return other == null ? null : other.getString("billno");
    }
}
