/*
 * Checks that each merge bill's merge date falls inside the current period of its organization's
 * main asset book. Each org's main book is looked up once and cached in a map for the rest of the
 * batch.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 单据日期校验
 */
public class FaMergeBillMergeDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long, DynamicObject> org2AssetBook = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Long orgId = mergeBill.getLong(Fa.id("org"));
            Date mergeDate = mergeBill.getDate("mergedate");
            // computeIfAbsent caches the main book per org; if the lookup returns null, nothing is
            // stored and the lookup is tried again for the next bill of that org.
            DynamicObject mainBook = org2AssetBook.computeIfAbsent(orgId, FaUtils::getMainBookDyByOrg);
            // Without a main book the batch stops with the org named, as for a missing period.
            if (mainBook == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】未设置资产主账簿",
                        "", "fi-fa-opplugin", new Object[0]), mergeBill.getString(Fa.dot("org", "number"))));
            }
            DynamicObject curPeriod = mainBook.getDynamicObject("curperiod");
            // A missing current period throws instead of adding an error, which stops validation
            // for all remaining bills in the batch.
            if (curPeriod == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】主账簿当前期间为空",
                        "", "fi-fa-opplugin", new Object[0]), mergeBill.getString(Fa.dot("org", "number"))));
            }
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");
            // Both ends are inclusive: a date equal to begindate or enddate passes, and only dates
            // strictly before or after the period fail.
            if (mergeDate.compareTo(beginDate) < 0 || mergeDate.compareTo(endDate) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不在主账簿当前期间范围内。",
                        "", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
