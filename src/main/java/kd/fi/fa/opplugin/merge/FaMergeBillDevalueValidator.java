/*
 * Blocks a merge bill when any of its cards has an asset devalue entry dated on the first day of
 * the period after the merge period. The next period and card ids come from FaMergeBillUtils, and
 * one error per bill lists the card numbers. Bills with no next period are not checked.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产合并单减值校验器
 */
public class FaMergeBillDevalueValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // Card ids are only fetched and queried when a next period exists; otherwise the bill
            // passes.
            DynamicObject nextPeriod = FaMergeBillUtils.getMergeBillNextPeriod(mergeBill);
            //  无下期时不校验
            if (nextPeriod != null) {
                Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
                // Both date bounds are the next period's begin date, so only devalue entries whose
                // business date is exactly that date match.
                DynamicObjectCollection assetDevalues = QueryServiceHelper.query("fa_asset_devalue",
                        "changebillentry.realcard.number",
                        new QFilter[]{
                                new QFilter("changebillentry.realcard.id", "in", ids),
                                // (业务日期 >= 下期起始日 and 业务日期 <= 下期起始日)
                                new QFilter("changebillentry.bizdate", ">=", nextPeriod.getDate("begindate")),
                                new QFilter("changebillentry.bizdate", "<=", nextPeriod.getDate("begindate"))
                        }
                );
                // Several matching entries for one card give repeated numbers, which the set
                // collapses.
                Set<String> numbers = assetDevalues.stream()
                        .map(v -> v.getString("changebillentry.realcard.number"))
                        .collect(Collectors.toSet());
                if (!assetDevalues.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Numbers are joined with 、, so C1 and C2 give C1、C2, in set order.
                    for (String number : numbers) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(number);
                    }
                    // The plural message is chosen for two or more distinct card numbers, the
                    // singular one otherwise.
                    if (numbers.size() > 1) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 存在影响下期的减值业务，不允许做合并业务；",
                                "FaMergeBillDevalueValidator_0", "fi-fa-opplugin", new Object[0]), sb.toString()));
                    } else {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("卡片编码：%s 存在影响下期的减值业务，不允许做合并业务；",
                                        "FaMergeBillDevalueValidator_1", "fi-fa-opplugin", new Object[0]),
                                        sb.toString()));
                    }
                }
            }
        }
    }
}
