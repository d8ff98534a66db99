package kd.fi.fa.business.depretask;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * The split depreciation sums (fa_depresplitsum): per org, depreciation use and period, the
 * depreciation split to departments, with a row per real card (master id) in entryentity.
 */
public class DepreSplitSum {

    /**
     * Takes the cards' rows out of the sums of their org and depreciation use, and their amounts
     * off each sum's total; only the sums of each card's own period when onlyCardPeriod.
     */
    public void deductForFinCard(DynamicObject[] finCards, boolean onlyCardPeriod) {
        for (DynamicObject finCard : finCards) {
            long masterId = finCard.getLong(Fa.dot("realcard", "masterid"));
            QFilter filter = new QFilter("org", "=", finCard.getLong(Fa.id("org"))).and("depreuse", "=", finCard.getLong(Fa.id("depreuse")))
                    .and("entryentity.realcard", "=", masterId);
            if (onlyCardPeriod) {
                filter.and("period", "=", finCard.getLong(Fa.id("period")));
            }
            DynamicObject[] sums = BusinessDataServiceHelper.load("fa_depresplitsum", "amount,entryentity", filter.toArray());
            for (DynamicObject sum : sums) {
                BigDecimal deducted = sum.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getLong("realcard") == masterId)
                        .map(row -> row.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                sum.getDynamicObjectCollection("entryentity").removeIf(row -> row.getLong("realcard") == masterId);
                sum.set("amount", sum.getBigDecimal("amount").subtract(deducted));
            }
            SaveServiceHelper.save(sums);
        }
    }
}
