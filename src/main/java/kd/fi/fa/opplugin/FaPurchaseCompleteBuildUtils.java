/*
 * Two static helpers over a purchase bill's assetsentry rows: one reports when more than one row
 * is marked main, and the other marks the first row when none is.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 采购单建卡的主分录（ismainline）：一张单据至多一条主分录，未指定时取第一条分录。
 */
public class FaPurchaseCompleteBuildUtils {

    /** 主分录多于一条时的提示，否则为 null。 */
    public static String checkAndMainLine(DynamicObject purchaseBill) {
        long mainLines = purchaseBill.getDynamicObjectCollection("assetsentry").stream().filter(v -> v.getBoolean("ismainline")).count();
        return mainLines > 1 ? ResManager.loadKDString("只能指定一条主分录。", "FaPurchaseCompleteBuildUtils_0", "fi-fa-opplugin") : null;
    }

    /** 没有主分录时，第一条分录为主分录。 */
    public static void setDefaultMainLine(DynamicObject purchaseBill) {
        DynamicObjectCollection entries = purchaseBill.getDynamicObjectCollection("assetsentry");
        // An empty collection is left as it is. When one or more rows are already main, nothing is
        // reset, so any duplicates stay for checkAndMainLine to report.
        if (!entries.isEmpty() && entries.stream().noneMatch(v -> v.getBoolean("ismainline"))) {
            entries.get(0).set("ismainline", true);
        }
    }
}
