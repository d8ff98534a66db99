package kd.fi.fa.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * Checks shared by the card and bill operations.
 */
public class FaOpUtils {

    /** Whether financial cards have been made from the real card. */
    public static boolean checkFinCard(DynamicObject realCard) {
        return QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("realcard", "=", realCard.getPkValue())});
    }

    /** Null when the org's asset books are set up (it has a main book), else the message to show. */
    public static String checkAssetBookStruts(long orgId) {
        return FaUtils.getMainBookByOrg(orgId) == null ? ResManager.loadKDString("核算组织未设置资产主账簿，请先维护资产账簿。",
                "FaOpUtils_0", "fi-fa-opplugin") : null;
    }

    /**
     * Throws when a card of the bill's entries (master id read by masterIdField) is held in
     * t_fa_card_bizctr by a bill other than this one.
     */
    public static void checkDoOperable(DynamicObject bill, String entryName, String masterIdField, String entityName) {
        Set<Long> masterIds = bill.getDynamicObjectCollection(entryName).stream()
                .map(entry -> entry.getLong(masterIdField)).collect(Collectors.toSet());
        for (Long masterId : masterIds) {
            String holder = DB.query(DBRoute.of("fa"),
                    "select fsourceentity from t_fa_card_bizctr where fmasterid = ? and (fsourceid <> ? or fsourceentity <> ?)",
                    new Object[]{masterId, bill.getPkValue(), entityName}, rs -> rs.next() ? rs.getString(1) : null);
            if (holder != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片已被单据[%s]占用，不允许操作。",
                        "FaOpUtils_1", "fi-fa-opplugin"), holder));
            }
        }
    }

    /** Throws as checkDoOperable does, for the real cards ("realcard") of the bill's entries being undone. */
    public static void checkUndoOperable(DynamicObject bill, String entityName, String entryName) {
        checkDoOperable(bill, entryName, "realcard.masterid", entityName);
    }

    /**
     * The depreciation uses, joined by commas, of the org's books whose current period does not hold
     * the bill's date; empty when all do.
     */
    public static String checkAssetBookDate(DynamicObject bill, String orgField, String dateField) {
        Date date = bill.getDate(dateField);
        return FaBizUtils.getAllBookByOrg(bill.getLong(orgField + ".id")).stream()
                .filter(book -> !FaBizUtils.isCurrentDate(date, Collections.singletonList(book)))
                .map(book -> book.getString("name")).collect(Collectors.joining(","));
    }

    /** Sets each entry's master card id (cardField + "masterid") from the master id of its card. */
    public static void updateMasterIdByRealCard4Entries(DynamicObject[] bills, String entryName, String cardField) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                DynamicObject realCard = entry.getDynamicObject(cardField);
                entry.set(cardField + "masterid", realCard == null ? 0L : realCard.getLong("masterid"));
            }
        }
    }

    /** A new bill or base data object (level 1, given its id at once) of the entity. */
    public static DynamicObject getDyn(ORM orm, String entityName, int level) {
        return giveId(orm, orm.newDynamicObject(entityName), level);
    }

    /** A new object of the type: an entry row (level 2, given its id when saved) or, at level 1, a bill with its id. */
    public static DynamicObject getDyn(ORM orm, DynamicObjectType type, int level) {
        return giveId(orm, new DynamicObject(type), level);
    }

    private static DynamicObject giveId(ORM orm, DynamicObject dyn, int level) {
        if (level == 1) {
            dyn.set("id", orm.genLongId(dyn.getDataEntityType().getName()));
        }
        return dyn;
    }

    /** The operation's bills as a list. */
    public static List<DynamicObject> getDataEntities(BeginOperationTransactionArgs e) {
        return Arrays.asList(e.getDataEntities());
    }
}
