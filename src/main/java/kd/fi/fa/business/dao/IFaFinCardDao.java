package kd.fi.fa.business.dao;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Access to financial cards (fa_card_fin).
 */
public interface IFaFinCardDao {

    /**
     * Changes the current financial cards of the real cards (by master id) for one depreciation
     * use, as a change made in the period: each card is handed to the handler and then saved. The selector names the
     * fields the handler changes besides the card's own. The result maps real card id to
     * depreciation use id to financial card id.
     */
    Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler, String... selector);

    /**
     * As restoreCard, but a current card that stems from an earlier period is kept as it is and
     * closed at the period (endperiod), and a copy made current from the period (bizperiod) is
     * handed to the handler (when given) instead; depreciation use 0 takes every use. When a map
     * of real card ids is given, the closed version moves to the real card its own card maps to
     * (the real card's backup copy).
     */
    Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler,
            String[] selector, Map<Object, Object> realCardIdMap);

    /** The financial cards that meet the filter, with the selected fields. */
    DynamicObject[] query(String selectFields, QFilter filter);

    /** The financial cards that meet all the filters, with the selected fields. */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /** Deletes the financial cards that meet the filter. */
    void delete(QFilter filter);
}
