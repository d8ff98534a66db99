/*
 * Helpers shared by the merge and split validators. They collect the real card ids a merge bill
 * touches and resolve its period: the stored merge period, or else the org's current period. They
 * also find the next period, fill the merge period from the merge date, and store each entry's
 * financial card values as S1 compare strings. FaMergeBillUnAuditCompFieldValidator checks those
 * strings on unaudit.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单工具：合并单涉及的实物卡片与期间。
 */
public class FaMergeBillUtils {

    /**
     * 合并单涉及的实物卡片：表头卡片、转入卡片及各转入分录下的并入卡片。
     */
    public static Set<Long> getMergeBillRealCardIds(DynamicObject mergeBill) {
        // The HashSet counts a card that appears as header card, in card and out card only once.
        // addCard skips empty card references.
        Set<Long> ids = new HashSet<>();
        addCard(ids, mergeBill.getDynamicObject("realcard"));
        for (DynamicObject inEntry : mergeBill.getDynamicObjectCollection("inentryentity")) {
            addCard(ids, inEntry.getDynamicObject("inrealcard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                addCard(ids, outEntry.getDynamicObject("outrealcard"));
            }
        }
        return ids;
    }

    private static void addCard(Set<Long> ids, DynamicObject realCard) {
        if (realCard != null) {
            // The card's primary key must be a Long; any other key type would fail this cast.
            ids.add((Long) realCard.getPkValue());
        }
    }

    /**
     * 合并期间，无则取组织当前期间。
     */
    static DynamicObject getMergePeriod(DynamicObject mergeBill) {
        DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
        // The org is only read when mergeperiod is empty, so in that case the bill must have an
        // org.
        return mergePeriod == null ? mergeBill.getDynamicObject("org").getDynamicObject("curperiod") : mergePeriod;
    }

    /**
     * 合并期间（无则取组织当前期间）的下一期间，无下期时为 null。
     */
    public static DynamicObject getMergeBillNextPeriod(DynamicObject mergeBill) {
        // Takes the period after whichever period getMergePeriod picks, so it also follows the org
        // fallback.
        return PeriodUtil.getNextPeriod(getMergePeriod(mergeBill).getPkValue());
    }

    /**
     * 合并期间：组织主账簿期间类型下包含合并日期的期间。
     */
    public static void updateMergePeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject mainBook = FaUtils.getMainBookByOrg(bill.getLong(Fa.id("org")));
            Date mergeDate = bill.getDate("mergedate");
            // Looks for the period of the main book's period type whose begin and end dates both
            // include the merge date. With no main book, no merge date or no such period,
            // mergeperiod is cleared to null.
            DynamicObject period = mainBook == null || mergeDate == null ? null : QueryServiceHelper.queryOne("bd_period", "id",
                    new QFilter[] {new QFilter("periodtype", "=", mainBook.getLong("periodtype")),
                            new QFilter("begindate", "<=", mergeDate), new QFilter("enddate", ">=", mergeDate)});
            // Only the id is queried; the full period is then loaded from cache to fill the
            // reference.
            bill.set("mergeperiod", period == null ? null : BusinessDataServiceHelper.loadSingleFromCache(period.getLong("id"), "bd_period"));
        }
    }

    /**
     * 比较字段：转入及并入分录记下其财务卡片当前的值。
     */
    public static void processMergeBillCompField(DynamicObject bill) {
        // The values written here are the incompfieldsv and outcompfieldsv that
        // FaMergeBillUnAuditCompFieldValidator reads back and adds the merge amounts to.
        for (DynamicObject inEntry : bill.getDynamicObjectCollection("inentryentity")) {
            setCompField(inEntry, "infincard", "incompfieldsv");
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                setCompField(outEntry, "outfincard", "outcompfieldsv");
            }
        }
    }

    private static void setCompField(DynamicObject entry, String finCardField, String compField) {
        DynamicObject finCard = entry.getDynamicObject(finCardField);
        // An entry without a financial card keeps its previous compare value. The unaudit
        // validator skips such entries too.
        if (finCard != null) {
            entry.set(compField, CompFieldsValuesUtils.genCompfieldsvStyleS1(finCard));
        }
    }
}
