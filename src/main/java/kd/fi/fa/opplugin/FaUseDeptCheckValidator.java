/*
 * For bills whose org does not share departments, loads the org's enabled departments once per
 * bill and flags each entry whose use department is not among them.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * 使用部门校验：核算组织未开启部门共享时，分录（assetsentry）的使用部门须为该组织启用的部门。
 */
public class FaUseDeptCheckValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            // A bill with no org, or whose org shares departments, skips the check entirely.
            if (org == null || FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId((Long) org.getPkValue())) {
                continue;
            }
            List<Long> enabledDepts = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg((Long) org.getPkValue());
            // row counts from 1 and goes up for every entry, including entries with no department,
            // so each message gives the entry's 1-based position.
            int row = 0;
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("assetsentry")) {
                row++;
                DynamicObject useDept = entry.getDynamicObject("usedept");
                // An entry with no use department passes.
                if (useDept != null && !enabledDepts.contains(useDept.getPkValue())) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%1$s行：使用部门[%2$s]不是核算组织启用的部门，请检查是否需要开启部门共享。",
                            "FaUseDeptCheckValidator_0", "fi-fa-opplugin"), row, useDept.getString("number")));
                }
            }
        }
    }
}
