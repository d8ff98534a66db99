package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.Collections;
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
        update_oneBill_bizStatus(splitBill, "assetsplitentry", "realcard", to, from);
    }

    /** The bill's entries' cards (cardField) that stand in status from are set to status to. */
    public static void update_oneBill_bizStatus(DynamicObject bill, String entryName, String cardField, BizStatusEnum to, BizStatusEnum from) {
        updateBizStatus(getEntryCardIds(new DynamicObject[]{bill}, entryName, cardField), to, from);
    }

    /**
     * On save of the operation's bills: their entries' cards (cardField) that stand in status from
     * are set to status to, and the cards that the stored bills held but the saved ones no longer
     * do go back from to to from.
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entryName, String cardField,
            BizStatusEnum to, BizStatusEnum from) {
        updateBizStatus(getReleasedCardIds(e.getDataEntities(), entryName, cardField), from, to);
        updateBizStatus(getEntryCardIds(e.getDataEntities(), entryName, cardField), to, from);
    }

    /**
     * On save or submit of clear bills: the cards that the stored bills held but the saved ones no
     * longer do go back from either clearing status to READY.
     */
    public static void saveUpdate_clearBill_bizStatus(BeginOperationTransactionArgs e, String entryName, String cardField) {
        updateBizStatus(getReleasedCardIds(e.getDataEntities(), entryName, cardField), BizStatusEnum.READY,
                BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
    }

    /**
     * The clear bill's cards (detail_entry.realcard) get status all where their row clears the whole
     * card (isclearall "1") and status part elsewhere, from READY or either of these two.
     */
    public static void update_clearBill_partBizStatus(DynamicObject clearBill, BizStatusEnum part, BizStatusEnum all) {
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            updateBizStatus(Collections.singleton(entry.getLong("realcard_id")), "1".equals(entry.getString("isclearall")) ? all : part,
                    BizStatusEnum.READY, part, all);
        }
    }

    /** The cards on the stored versions of the bills that the bills no longer hold. */
    private static Set<Long> getReleasedCardIds(DynamicObject[] bills, String entryName, String cardField) {
        Set<Long> released = bills.length == 0 ? new HashSet<>() : getEntryCardIds(BusinessDataServiceHelper.load(
                Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), bills[0].getDataEntityType()), entryName, cardField);
        released.removeAll(getEntryCardIds(bills, entryName, cardField));
        return released;
    }

    private static Set<Long> getEntryCardIds(DynamicObject[] bills, String entryName, String cardField) {
        return Arrays.stream(bills).flatMap(bill -> bill.getDynamicObjectCollection(entryName).stream())
                .map(entry -> entry.getLong(cardField + "_id")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    private static void updateBizStatus(Set<Long> realCardIds, BizStatusEnum to, BizStatusEnum... from) {
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus", new QFilter[]{new QFilter("id", "in", realCardIds),
                new QFilter("bizstatus", "in", Arrays.stream(from).filter(status -> status != to).map(BizStatusEnum::name).collect(Collectors.toList()))});
        for (DynamicObject realCard : realCards) {
            realCard.set("bizstatus", to.name());
        }
        SaveServiceHelper.update(realCards);
    }
}
