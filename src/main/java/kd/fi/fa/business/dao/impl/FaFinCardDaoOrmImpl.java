/*
 * Loads the current financial cards of real cards by master id, lets a handler change them and
 * saves them. The cards are either changed in place, or an earlier-period version is closed at the
 * period and a copy is made current from it. Both paths use loadCurrent for the query and
 * byRealCard for the result, so they read the same fields and return the same shape.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

/**
 * Financial cards through the entity store. The current version of a card has end period
 * 99999999999.
 */
public class FaFinCardDaoOrmImpl implements IFaFinCardDao {
    private static final long CURRENT = 99999999999L;

    @Override
    public Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler, String... selector) {
        DynamicObject[] finCards = loadCurrent(depreUseId, realCardMasterIds, selector);
        for (DynamicObject finCard : finCards) {
            handler.accept(finCard);
        }
        // The cards are saved as loaded, keeping their ids and bizperiod, so no closed version is
        // left behind as copyFinCards leaves one.
        SaveServiceHelper.save(finCards);
        return byRealCard(finCards);
    }

    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreUseId, Object[] realCardMasterIds, Consumer<DynamicObject> handler,
            String[] selector, Map<Object, Object> realCardIdMap) {
        List<DynamicObject> saved = new ArrayList<>();
        List<DynamicObject> current = new ArrayList<>();
        for (DynamicObject finCard : loadCurrent(depreUseId, realCardMasterIds, selector)) {
            DynamicObject card = finCard;
            // A card already made current in this period is changed in place. Otherwise, for
            // period 5 and a card with bizperiod 3, the loaded row is closed with endperiod 5 and
            // its clone, which still has the current end period, starts at bizperiod 5 and goes to
            // the handler.
            if (finCard.getLong("bizperiod_id") != periodId) {
                card = (DynamicObject) new CloneUtils(true, true).clone(finCard);
                card.set("bizperiod_id", periodId);
                finCard.set("endperiod", periodId);
                // Only the closed version moves to the mapped real card; the current clone keeps
                // the original realcard.
                if (realCardIdMap != null && realCardIdMap.containsKey(finCard.getLong("realcard_id"))) {
                    finCard.set("realcard_id", realCardIdMap.get(finCard.getLong("realcard_id")));
                }
                saved.add(finCard);
            }
            if (handler != null) {
                handler.accept(card);
            }
            current.add(card);
        }
        // Closed and current versions go out in one save, closed ones first. The result is built
        // only from the current versions, so a real card maps to its new copy, not to the closed
        // row.
        saved.addAll(current);
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return byRealCard(current.toArray(new DynamicObject[0]));
    }

    /** The current cards of the real cards, of the depreciation use (of every use when 0). */
    private DynamicObject[] loadCurrent(long depreUseId, Object[] realCardMasterIds, String[] selector) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("realcard.masterid", "in", realCardMasterIds),
                new QFilter("endperiod", "=", CURRENT)));
        if (depreUseId != 0L) {
            filters.add(new QFilter("depreuse", "=", depreUseId));
        }
        // The fixed field list holds what byRealCard and the depreciation values need; any other
        // field a handler changes must be named in the selector, or it is not loaded.
        return BusinessDataServiceHelper.load("fa_card_fin",
                "id,realcard,depreuse,bizperiod,endperiod,accumdepre,decval,preresidualval,networth,netamount,monthdepre,monthdeprechg,monthaccumdeprechg,isneeddepre"
                        + (selector == null ? "" : "," + String.join(",", selector)), filters.toArray(new QFilter[0]));
    }

    /**
     * Groups cards as real card id to depreciation use id to card id; a second card with the same
     * real card and use replaces the first.
     */
    private Map<Long, Map<Long, Long>> byRealCard(DynamicObject[] finCards) {
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        for (DynamicObject finCard : finCards) {
            result.computeIfAbsent(finCard.getLong("realcard_id"), k -> new HashMap<>()).put(finCard.getLong("depreuse_id"), (Long) finCard.getPkValue());
        }
        return result;
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, filter.toArray());
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("fa_card_fin", selectFields, filters);
    }

    @Override
    public void delete(QFilter filter) {
        DeleteServiceHelper.delete("fa_card_fin", filter.toArray());
    }
}
