package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.opplugin.merge.FaMergeBillUtils;

/**
 * Moves the business status of the physical cards that a bill works on.
 */
public class FaModiRealStatsUtils {

    /** The merge bill's cards that stand in status from are set to status to. */
    public static void updateMergeBillCardBizStatus(DynamicObject mergeBill, BizStatusEnum to, BizStatusEnum from) {
        updateBizStatus(FaMergeBillUtils.getMergeBillRealCardIds(mergeBill), to, from);
    }

    /** The split bill's before-split cards (assetsplitentry.realcard) that stand in status from are set to status to. */
    public static void update_splitbill_bizStatus(DynamicObject splitBill, BizStatusEnum to, BizStatusEnum from) {
        updateBizStatus(getEntryCardIds(new DynamicObject[]{splitBill}, "assetsplitentry", "realcard"), to, from);
    }

    /**
     * On save of the operation's bills: their entries' cards (cardField) that stand in status from
     * are set to status to, and the cards that the stored bills held but the saved ones no longer
     * do go back from to to from.
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entryName, String cardField,
            BizStatusEnum to, BizStatusEnum from) {
        DynamicObject[] bills = e.getDataEntities();
        Set<Long> held = getEntryCardIds(bills, entryName, cardField);
        Set<Long> released = bills.length == 0 ? new HashSet<>() : getEntryCardIds(BusinessDataServiceHelper.load(
                Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), bills[0].getDataEntityType()), entryName, cardField);
        released.removeAll(held);
        updateBizStatus(released, from, to);
        updateBizStatus(held, to, from);
    }

    private static Set<Long> getEntryCardIds(DynamicObject[] bills, String entryName, String cardField) {
        return Arrays.stream(bills).flatMap(bill -> bill.getDynamicObjectCollection(entryName).stream())
                .map(entry -> entry.getLong(cardField + "_id")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    private static void updateBizStatus(Set<Long> realCardIds, BizStatusEnum to, BizStatusEnum from) {
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus",
                new QFilter[]{new QFilter("id", "in", realCardIds), new QFilter("bizstatus", "=", from.name())});
        for (DynamicObject realCard : realCards) {
            realCard.set("bizstatus", to.name());
        }
        SaveServiceHelper.update(realCards);
    }
}
