/*
 * Save step for regular asset cards within AbstractAssetCardOp, using the save-level financial
 * card check. In handleFinCardsByBook, each financial card is matched to its asset card by
 * realcard id and receives its number, billno, category and using department. Each card has its
 * net worth and net amount recalculated, without any change to billstatus. A financial card with
 * id 0 aborts the call before the single batch save.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片保存插件类
 *
 */
public class FaAssetCardSaveOp extends AbstractAssetCardOp {

    private static final Log logger = LogFactory.getLog(FaAssetCardSaveOp.class);

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSave;
    }


    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // toMap throws on duplicate asset card ids. Every financial card's realcard must be in
        // this map, or realCard is null below.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).
                collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject realCard = realCardIdMap.get(realCardId);
            finCard.set("number", realCard.getString("number"));
            finCard.set("billno", realCard.getString("billno"));
            finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            // masterid is copied unchanged, so a 0 is stored as 0, unlike the initial save, which
            // falls back to the card id.
            finCard.set("realcardmasterid", realCard.getLong("masterid"));

            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // Throwing inside the loop means no financial card of this batch reaches the save
            // below.
            if(finCard.getLong("id")==0L ){
                logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],"
                                + "------------------------ finCardObj:[{}]",
                        SerializationUtils.toJsonString(realCard), SerializationUtils.toJsonString(finCard));
                throw new KDBizException(ResManager.loadKDString("不能保存fid为0的财务卡片，请联系管理员检查数据。",
                        "FaAssetCardSaveOp_0", "fi-fa-formplugin",
                        new Object[0]));
            }

        }
        SaveServiceHelper.save(finCards);
    }
}
