package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Looks for later business on physical cards: other bills of the org that hold one of the cards
 * with a business date after the given date.
 * The bill itself is passed by id and left out.
 */
public class FutureBizChecker {
    /** Bill entity, its card field and its business date field. */
    private static final String[][] BILLS = {
            {"fa_change_dept", "realentry.realcard", "changedate"},
            {"fa_clearbill", "detail_entry.realcard", "cleardate"},
            {"fa_assetsplitbill", "split_realcard", "splitdate"},
            {"fa_mergebill", "realcard", "mergedate"}
    };

    private final Object billId;
    private final Object orgId;
    private final Set<?> realCardIds;
    private final Date bizDate;

    public FutureBizChecker(Object billId, Object orgId, Set<?> realCardIds, Date bizDate) {
        this.billId = billId;
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.bizDate = bizDate;
    }

    /** The numbers of the later bills, joined, or empty when there are none. */
    public Optional<String> check() {
        return find(">");
    }

    /**
     * For undoing a bill: business on the date itself counts too, and without a date any business
     * on the cards counts.
     */
    public Optional<String> checkWhenun() {
        return find(">=");
    }

    private Optional<String> find(String after) {
        List<String> numbers = new ArrayList<>();
        for (String[] bill : BILLS) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter(bill[1], "in", realCardIds));
            if (bizDate != null) {
                filters.add(new QFilter(bill[2], after, bizDate));
            }
            if (billId != null) {
                filters.add(new QFilter("id", "!=", billId));
            }
            for (DynamicObject row : QueryServiceHelper.query(bill[0], "billno", filters.toArray(new QFilter[0]))) {
                if (!numbers.contains(row.getString("billno"))) {
                    numbers.add(row.getString("billno"));
                }
            }
        }
        return numbers.isEmpty() ? Optional.empty() : Optional.of(Fa.join("、", numbers.toArray(new String[0])));
    }
}
