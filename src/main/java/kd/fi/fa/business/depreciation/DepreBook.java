package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Depreciation of the financial cards of one asset book in its current period, straight line: the
 * month's depreciation (monthdepre) is what remains to depreciate (original value less
 * accumulated depreciation, impairment and residual value) spread over the periods still to use
 * (preusingamount less depredamount).
 */
public class DepreBook {
    private final DynamicObject book;

    public DepreBook(DynamicObject book) {
        this.book = book;
    }

    /**
     * Depreciates the given financial cards, or all current cards of the book when depreAll; only
     * those flagged isneeddepre when onlyNeedDepre. The cards are no longer flagged afterwards and,
     * unless skipLog, the run is written to the operation log under the entity that asked for it.
     */
    public void depreFinCardsAndRecordLog(String entityName, Set<Long> finCardIds, boolean depreAll, boolean onlyNeedDepre, boolean skipLog) {
        QFilter filter = (depreAll ? new QFilter("endperiod", "=", 99999999999L) : new QFilter("id", "in", finCardIds))
                .and("org", "=", book.getLong(Fa.id("org"))).and("depreuse", "=", book.getLong(Fa.id("depreuse")));
        if (onlyNeedDepre) {
            filter.and("isneeddepre", "=", true);
        }
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
                "originalval,accumdepre,decval,preresidualval,preusingamount,depredamount,monthdepre,isneeddepre", filter.toArray());
        for (DynamicObject finCard : finCards) {
            BigDecimal remaining = finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre"))
                    .subtract(finCard.getBigDecimal("decval")).subtract(finCard.getBigDecimal("preresidualval"));
            BigDecimal periods = finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount")).max(BigDecimal.ONE);
            finCard.set("monthdepre", remaining.max(BigDecimal.ZERO).divide(periods, 2, RoundingMode.HALF_UP));
            finCard.set("isneeddepre", false);
        }
        SaveServiceHelper.update(finCards);
        if (!skipLog) {
            FaOperationLogUtils.insertOperationLog(new FaOperationLogInsertPo(book.getString(Fa.dot("org", "name")), book.getString(Fa.dot("depreuse", "name")),
                    book.getString("name"), book.getString(Fa.dot("curperiod", "name")), finCards.length, entityName,
                    "DepreBook -> " + finCardIds, FaOperationOpTypeEnum.DEPRE), FaOperationStatusEnum.SUCCESS, null);
        }
    }
}
