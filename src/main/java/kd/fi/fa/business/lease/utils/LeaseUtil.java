package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Payment plans (payplanentryentity: planpaydate, rent, unpaidrent) and amounts of lease
 * contracts. A contract pays its rent in advance every payinterval months (1 when not set) from
 * leasetermstartdate until leasetermenddate.
 */
public class LeaseUtil {

    /**
     * The plan of the contract after a change: the entries of the original contract that fall due
     * before the change's effective date or are paid in full or in part stay, and the changed terms
     * give the payments after the last of them.
     */
    public static void generatePayPlan4Chg(DynamicObject changeBakContract, DynamicObject oriContract, Date effectiveDate) {
        DynamicObjectCollection plan = changeBakContract.getDynamicObjectCollection("payplanentryentity");
        plan.clear();
        int interval = Math.max(1, changeBakContract.getInt("payinterval"));
        Calendar next = Calendar.getInstance();
        next.setTime(changeBakContract.getDate("leasetermstartdate"));
        for (DynamicObject entry : oriContract.getDynamicObjectCollection("payplanentryentity")) {
            if (entry.getDate("planpaydate").before(effectiveDate)
                    || entry.getBigDecimal("unpaidrent").compareTo(entry.getBigDecimal("rent")) < 0) {
                plan.add((DynamicObject) new CloneUtils(true, true).clone(entry));
                next.setTime(entry.getDate("planpaydate"));
                next.add(Calendar.MONTH, interval);
            }
        }
        BigDecimal rent = changeBakContract.getBigDecimal("rent");
        Date end = changeBakContract.getDate("leasetermenddate");
        for (; next.getTime().before(end); next.add(Calendar.MONTH, interval)) {
            DynamicObject entry = plan.addNew();
            entry.set("planpaydate", next.getTime());
            entry.set("rent", rent);
            entry.set("unpaidrent", rent);
        }
    }

    /** The contract amount is the rent of its whole payment plan. */
    public static void calLeaseContractAmount4Submit(DynamicObject contract) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : contract.getDynamicObjectCollection("payplanentryentity")) {
            amount = amount.add(entry.getBigDecimal("rent"));
        }
        contract.set("contractamount", amount);
    }
}
