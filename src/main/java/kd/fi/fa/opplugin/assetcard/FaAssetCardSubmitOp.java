/*
 * Submit step for asset cards within AbstractAssetCardOp. It uses the submit-level financial card
 * check and adds a depreciation amount validator after the inherited ones. In
 * handleFinCardsByBook, each financial card matched by realcard id is set to status B and receives
 * the asset card's number, billno, category, using department and masterid. All the cards are then
 * saved in one batch, with no net recalculation and no id-0 check.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.DepredAmountValidator;

/**
 * 资产卡片提交插件类
 *
 */
public class FaAssetCardSubmitOp extends AbstractAssetCardOp {

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSubmit;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's validators are registered first, and the depreciation check is added after
        // them.
        super.onAddValidators(e);
        e.addValidator(new DepredAmountValidator());
    }


    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // toMap throws on duplicate asset card ids, and a financial card whose realcard is absent
        // gets a null realCard.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).
                collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (DynamicObject finCard : finCards) {
            finCard.set("billstatus", BillStatus.B.name());
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject realCard = realCardIdMap.get(realCardId);
            finCard.set("number", realCard.getString("number"));
            finCard.set("billno", realCard.getString("billno"));
            finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            // masterid is copied as it is, with no fallback when it is 0.
            finCard.set("realcardmasterid", realCard.getLong("masterid"));
        }
        SaveServiceHelper.save(finCards);
    }
}
