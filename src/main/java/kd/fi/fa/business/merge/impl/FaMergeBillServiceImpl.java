/*
 * Loads every merge bill with billstatus C and scans it in memory. For each card of a bill that is
 * in the requested set, it queries the asset books of that bill's org. Under each book's
 * depreciation use, it keeps the merge period with the latest begin date.
 */
package kd.fi.fa.business.merge.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.merge.FaMergeBillUtils;

/**
 * Merge bills through the entity store.
 */
public class FaMergeBillServiceImpl implements IFaMergeBillService {

    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds) {
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject mergeBill : BusinessDataServiceHelper.load("fa_mergebill", "org,mergeperiod,realcard,inentryentity",
                new QFilter[]{new QFilter("billstatus", "=", "C")})) {
            DynamicObject period = mergeBill.getDynamicObject("mergeperiod");
            // Bills without a merge period add nothing.
            if (period == null) {
                continue;
            }
            for (Long cardId : FaMergeBillUtils.getMergeBillRealCardIds(mergeBill)) {
                if (!realCardMasterIds.contains(cardId)) {
                    continue;
                }
                for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "depreuse", new QFilter[]{new QFilter("org", "=", mergeBill.getLong(Fa.id("org")))})) {
                    // Depreuse 5 and card 9 give the key "5_9". When two bills share a key, the
                    // period that begins later stays; on equal begin dates, the one met later
                    // replaces it.
                    result.merge(book.getLong("depreuse") + "_" + cardId, period,
                            (a, b) -> a.getDate("begindate").after(b.getDate("begindate")) ? a : b);
                }
            }
        }
        return result;
    }
}
