/*
 * Checks every entity being saved for a blank number and a blank name, joining the messages with
 * line breaks so each entity gets at most one combined error.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FaStorePlaceGroupSaveValidator  extends AbstractValidator {

    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder error = new StringBuilder(1);
            if (StringUtils.isBlank(dataEntity.getValue("number"))) {
                error.append(ResManager.loadKDString("编码不能为空\n","FaStorePlaceGroupSaveValidator_0","fi-fa-opplugin",new Object[0]));
            }
            if (StringUtils.isBlank(dataEntity.getValue("name"))) {
                error.append(ResManager.loadKDString("存放地点不能为空\n","FaStorePlaceGroupSaveValidator_1","fi-fa-opplugin",new Object[0]));
            }
            // An error is added only when at least one check failed; an entity with both fields
            // blank gets both lines in one message.
            if (error.length()>0) {
                this.addErrorMessage(dataEntity, error.toString());
            }
        }
    }
}
