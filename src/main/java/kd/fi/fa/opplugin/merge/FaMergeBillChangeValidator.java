/*
 * Refuses a merge bill when any real card it touches has a department change bill (fa_change_dept)
 * dated within the merge period. The period comes from FaMergeBillUtils.getMergePeriod and the
 * card ids from getMergeBillRealCardIds, so both follow that helper's rules. Each failing bill
 * gets one message naming all the cards found.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单变更校验器：合并期间（无则取组织当前期间）内有变更单的卡片不允许做合并业务。
 */
public class FaMergeBillChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            // The TreeSet drops duplicates and sorts the numbers. A card found on several change
            // rows is named once, and the numbers appear in ascending string order.
            Set<String> numbers = new TreeSet<>();
            // Both period bounds are inclusive, so a change dated on the first or last day of the
            // period counts.
            for (DynamicObject row : QueryServiceHelper.query("fa_change_dept", "realentry.realcard.number", new QFilter[]{
                    new QFilter("changedate", ">=", mergePeriod.getDate("begindate")),
                    new QFilter("changedate", "<=", mergePeriod.getDate("enddate")),
                    new QFilter("realentry.realcard", "in", FaMergeBillUtils.getMergeBillRealCardIds(mergeBill))})) {
                numbers.add(row.getString("realentry.realcard.number"));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 当期存在变更单，不允许做合并业务；",
                        "FaMergeBillChangeValidator_0", "fi-fa-opplugin"), Fa.join("、", numbers.toArray(new String[0]))));
            }
        }
    }
}
