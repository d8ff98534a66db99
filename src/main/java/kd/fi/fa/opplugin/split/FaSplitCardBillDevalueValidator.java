/*
 * Blocks a split when the split card has an impairment bill (fa_asset_devalue) whose entry for
 * that card is dated the first day of the period after the split period.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * 资产拆分单减值校验：被拆分卡片存在业务日期为拆分期间下期起始日的减值（影响下期的减值业务）时，不允许拆分。
 */
public class FaSplitCardBillDevalueValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
            DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
            // The check is skipped when the card, the split period or the next period is missing.
            DynamicObject nextPeriod = realCard == null || splitPeriod == null ? null : PeriodUtil.getNextPeriod(splitPeriod.getPkValue());
            // Only an exact match on the next period's begin date counts; impairments on any other
            // date pass.
            if (nextPeriod != null && QueryServiceHelper.exists("fa_asset_devalue", new QFilter[]{
                    new QFilter("changebillentry.realcard", "=", realCard.getPkValue()),
                    new QFilter("changebillentry.bizdate", "=", nextPeriod.getDate("begindate"))})) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 存在影响下期的减值业务，不允许做拆分业务；",
                        "FaSplitCardBillDevalueValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
            }
        }
    }
}
