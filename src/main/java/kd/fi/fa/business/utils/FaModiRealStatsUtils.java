package kd.fi.fa.business.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    private static void updateBizStatus(Set<Long> realCardIds, BizStatusEnum to, BizStatusEnum from) {
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus",
                new QFilter[]{new QFilter("id", "in", realCardIds), new QFilter("bizstatus", "=", from.name())});
        for (DynamicObject realCard : realCards) {
            realCard.set("bizstatus", to.name());
        }
        SaveServiceHelper.update(realCards);
    }
}
