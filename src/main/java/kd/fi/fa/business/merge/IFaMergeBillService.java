package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Merge bills seen from their cards.
 */
public interface IFaMergeBillService {

    /**
     * Per "depreciation use id_card master id", the merge period (id, begindate, enddate) of the
     * latest audited merge bill that holds the card, for each depreciation use of that bill's org.
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds);
}
