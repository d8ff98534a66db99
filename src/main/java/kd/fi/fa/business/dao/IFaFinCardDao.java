package kd.fi.fa.business.dao;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Access to financial cards (fa_card_fin).
 */
public interface IFaFinCardDao {

    /**
     * Changes the current financial cards of the real cards (by master id) for one depreciation
     * use, as a change made in the period: each card is handed to the handler and then saved. The selector names the
     * fields the handler changes besides the card's own.
     */
    void restoreCard(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler, String... selector);
}
