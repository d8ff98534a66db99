/*
 * Copies real cards by loading them under the ids plus the optional org and extra filter, cloning
 * each one, giving it a generated id and saving all copies together. The id map it returns has the
 * shape that copyFinCards takes for moving closed financial card versions.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaRealCardDao;

/**
 * Real cards through the entity store.
 */
public class FaRealCardDaoOrmImpl extends FaBaseDaoOrmImpl implements IFaRealCardDao {
    public FaRealCardDaoOrmImpl(String entityName) {
        super(entityName);
    }

    @Override
    public Map<Object, Object> copyCards(Object[] realCardIds, String selectFields, Long orgId, QFilter filter,
            Consumer<DynamicObject> handler, Map<String, Object> values) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("id", "in", realCardIds)));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(entityName, selectFieldsOrAll(entityName, selectFields),
                filters.toArray(new QFilter[0]));
        // One id is drawn from t_fa_card_real for each loaded card, fa_asset_card included, so the
        // count follows the cards found, not the ids asked for.
        long[] ids = DB.genLongIds("t_fa_card_real", cards.length);
        Map<Object, Object> copyIds = new LinkedHashMap<>();
        DynamicObject[] copies = new DynamicObject[cards.length];
        for (int i = 0; i < cards.length; i++) {
            copies[i] = (DynamicObject) new CloneUtils(true, true).clone(cards[i]);
            // The generated id replaces whatever id the clone holds, so the copy's key is the one
            // recorded in the map below.
            copies[i].set("id", ids[i]);
            if (values != null) {
                // The values are set before the handler runs, so the handler sees them and can
                // override them.
                values.forEach(copies[i]::set);
            }
            if (handler != null) {
                handler.accept(copies[i]);
            }
            // Keys are the loaded cards' own keys in load order, so an id that matched no card is
            // absent from the result.
            copyIds.put(cards[i].getPkValue(), ids[i]);
        }
        SaveServiceHelper.save(copies);
        return copyIds;
    }
}
