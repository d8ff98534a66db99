package kd.fi.fa.business.dao;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Access to real cards (fa_card_real, or the asset cards fa_asset_card).
 */
public interface IFaRealCardDao extends IFaBaseDao {

    /**
     * Keeps a copy of each card as it stands (the same master id, a new id), for the cards of the
     * org when given; the selected fields (all when null) are copied, the filter narrows the cards,
     * and the handler and the field values, when given, are applied to each copy before it is
     * saved. The result maps each card id to its copy's id.
     */
    Map<Object, Object> copyCards(Object[] realCardIds, String selectFields, Long orgId, QFilter filter,
            Consumer<DynamicObject> handler, Map<String, Object> values);
}
