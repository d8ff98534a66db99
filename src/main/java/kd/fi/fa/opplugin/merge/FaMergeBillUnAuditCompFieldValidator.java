/*
 * On unaudit, checks that each financial card of a merge bill still holds the values the merge
 * left it. For a card merged into, that is the value saved at submit in the entry's compfieldsv
 * plus the in entry's amount. For a card merged away, it is the saved value minus the summed
 * amounts of every out entry for that card. In entries are checked one at a time, and out entries
 * from all in entries are first grouped by financial card.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单反审核比较字段校验器：提交时记下的卡片值，加上合并转入（或减去合并转出）的金额，应等于财务卡片的当前值，
 * 否则卡片在合并后做过其他业务。一张卡片转出到多个分录时，减去其所有转出分录的金额之和。
 */
public class FaMergeBillUnAuditCompFieldValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection inEntries = dataEntity.getDataEntity().getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntries) {
                // A sign of one adds the in entry's amounts to the saved values.
                check(dataEntity, Collections.singletonList(inEntry), "in", BigDecimal.ONE);
            }
            // Out entries that share a financial card id fall into one group. LinkedHashMap keeps
            // the order in which cards first appear, so messages follow entry order.
            Map<Long, List<DynamicObject>> outEntriesByCard = inEntries.stream()
                    .flatMap(v -> v.getDynamicObjectCollection("outentryentity").stream())
                    .collect(Collectors.groupingBy(v -> v.getLong(Fa.id("outfincard")), LinkedHashMap::new, Collectors.toList()));
            for (List<DynamicObject> outEntries : outEntriesByCard.values()) {
                check(dataEntity, outEntries, "out", BigDecimal.ONE.negate());
            }
        }
    }

    private void check(ExtendedDataEntity dataEntity, List<DynamicObject> entries, String prefix, BigDecimal sign) {
        // The first entry's saved values and financial card stand for the whole group. The other
        // entries only add their amounts to the sums.
        DynamicObject entry = entries.get(0);
        CompFieldsValuesPo kept = CompFieldsValuesUtils.convert(entry.getString(prefix + "compfieldsv"));
        DynamicObject finCard = entry.getDynamicObject(prefix + "fincard");
        // The check is skipped when nothing was saved, when there is no financial card, or when
        // the saved values are not in style S1. S1 is the style
        // FaMergeBillUtils.processMergeBillCompField writes.
        if (kept == null || finCard == null || !"S1".equals(kept.getStyle())) {
            return;
        }
        // Example: a saved originalval of 1000 and two out entries of 300 and 200, with sign -1,
        // give 1000 + (-1 × 500) = 500, which the card must hold.
        BigDecimal[] expected = {kept.getOriginalval().add(sign.multiply(sum(entries, prefix + "originalval"))),
                kept.getPreresidualval().add(sign.multiply(sum(entries, prefix + "preresidualval"))),
                kept.getDecval().add(sign.multiply(sum(entries, prefix + "decval")))};
        String[] fields = {"originalval", "preresidualval", "decval"};
        String[] names = {"原值", "残值", "减值准备"};
        for (int i = 0; i < fields.length; i++) {
            BigDecimal actual = finCard.getBigDecimal(fields[i]);
            if (expected[i].compareTo(actual) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]合并后%2$s[%3$s]与财务卡片的%2$s[%4$s]不一致，请核对是否做了其他业务；",
                        "FaMergeBillUnAuditCompFieldValidator_0", "fi-fa-opplugin"), finCard.getString("number"), names[i], expected[i], actual));
                // Returning after the first mismatch limits each card, or group of out entries, to
                // one message.
                return;
            }
        }
    }

    private static BigDecimal sum(List<DynamicObject> entries, String field) {
        // The reduction starts from zero, so an empty list sums to zero.
        return entries.stream().map(v -> v.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
