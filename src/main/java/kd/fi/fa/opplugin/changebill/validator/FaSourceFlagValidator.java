/*
 * Built with an entry name and a card field, so one validator serves different bills. Every entry
 * whose card's sourceflag names a lease contract source adds its own error.
 */
package kd.fi.fa.opplugin.changebill.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * 是否自建：分录引用的实物卡片（cardField）由租赁合同或初始化租赁合同生成时，由租赁业务维护，不允许在本单据处理。
 */
public class FaSourceFlagValidator extends AbstractValidator {
    /**
     * The entry collection to scan, and the real card field read in each of its rows.
     */
    private final String entryName;
    private final String cardField;

    public FaSourceFlagValidator(String entryName, String cardField) {
        this.entryName = entryName;
        this.cardField = cardField;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection(entryName)) {
                DynamicObject realCard = entry.getDynamicObject(cardField);
                // A row with no card has no flag; comparing by the enum names lets a null flag
                // pass.
                String sourceFlag = realCard == null ? null : realCard.getString("sourceflag");
                if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]由租赁合同生成，不允许做该业务。",
                            "FaSourceFlagValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
                }
            }
        }
    }
}
