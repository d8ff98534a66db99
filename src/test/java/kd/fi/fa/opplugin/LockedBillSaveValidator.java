package kd.fi.fa.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Test helper: a save check of the platform that refuses the bills whose number begins with LOCKED. */
public class LockedBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity.getDataEntity().getString("billno").startsWith("LOCKED")) {
                addErrorMessage(dataEntity, "单据已锁定");
            }
        }
    }
}
