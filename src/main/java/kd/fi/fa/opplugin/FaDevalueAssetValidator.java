/*
 * Runs three independent checks on each devalue bill, and each one adds its own error, so a bill
 * can collect several messages. It reads the asset book for the bill's org and depreciation use.
 * It then asks FaOpUtils whether the entry cards may be operated on. Last, it checks every entry
 * row against its finance card.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产减值单校验：减值期间须为组织该折旧用途账簿的当前期间，卡片未被其他单据占用，
 * 分录减值准备（为负时即转回）加上财务卡片已有的减值准备不能小于零。
 */
public class FaDevalueAssetValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod",
                    new QFilter[]{new QFilter("org", "=", bill.getLong(Fa.id("org"))),
                            new QFilter("depreuse", "=", bill.getLong(Fa.id("depreuse")))});
            // A missing book also fails, because there is no current period to match.
            if (book == null || book.getLong("curperiod") != bill.getLong(Fa.id("devalueperiod"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("减值期间不是资产账簿的当前期间。", "FaDevalueAssetValidator_0", "fi-fa-opplugin"));
            }
            // A KDBizException from the occupancy check becomes an error on the bill instead of
            // ending validation, so the row checks below still run.
            try {
                FaOpUtils.checkDoOperable(bill, "changebillentry", "realcard.masterid", "fa_asset_devalue");
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
            for (int row = 0; row < entries.size(); row++) {
                DynamicObject finCard = entries.get(row).getDynamicObject("fincard");
                // A negative decval is a reversal. With 500 already provided on the card, an entry
                // of -600 sums to -100 and fails, while -500 sums to 0 and passes. Messages number
                // the rows from 1.
                if (finCard != null && entries.get(row).getBigDecimal("decval").add(finCard.getBigDecimal("decval")).compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,减值准备转回金额不能大于卡片已计提的减值准备。",
                            "FaDevalueAssetValidator_1", "fi-fa-opplugin"), row + 1));
                }
            }
        }
    }
}
