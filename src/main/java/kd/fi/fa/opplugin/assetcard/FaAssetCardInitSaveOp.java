/*
 * Save step for initial asset cards within AbstractAssetCardOp. It selects the submit-level
 * financial card check. In handleFinCardsByBook, each financial card is matched to its asset card
 * by realcard id. The card is marked status C, receives the asset card's number, billno, category
 * and using department, and has its net worth and net amount recalculated. All cards are then
 * saved in one batch. A financial card with id 0 aborts the whole call with an exception before
 * the batch save.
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
import kd.bos.entity.validate.BillStatus;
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
 * 初始化资产卡片保存的插件类
 */
public class FaAssetCardInitSaveOp extends AbstractAssetCardOp {

	private static final Log logger = LogFactory.getLog(FaAssetCardInitSaveOp.class);

	@Override
	protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
		return FinCardValidator::validateFinCardForSubmit;
	}

	@Override
	protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
		// Collectors.toMap throws on a duplicate key, so each asset card id must appear once in
		// the batch.
		Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).
				collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		for (DynamicObject finCard : finCards) {
			finCard.set("billstatus", BillStatus.C.name());
			long realCardId = finCard.getLong(Fa.id("realcard"));
			// Every financial card's realcard must be one of the passed asset cards. Otherwise
			// realCard is null and the next line fails.
			DynamicObject realCard = realCardIdMap.get(realCardId);
			finCard.set("number", realCard.getString("number"));
			finCard.set("billno", realCard.getString("billno"));
			finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
			finCard.set("depredept", realCard.getDynamicObject("headusedept"));
			Long masterId = realCard.getLong("masterid");
			// A master id of 0 falls back to the real card id. For example, masterid 0 and id 5001
			// store realcardmasterid 5001.
			if (masterId == 0) {
				masterId = realCardId;
			}
			finCard.set("realcardmasterid", masterId);

			IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
			FinCardCalc.setNetWorth(objWrapper);
			FinCardCalc.setNetAmount(objWrapper);

			// The check runs after the fields are set. Throwing here stops the loop before the
			// save below, so this call saves none of the batch.
			if(finCard.getLong("id")==0L ){
				logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],"
								+ "------------------------ finCardObj:[{}]",
						SerializationUtils.toJsonString(realCard), SerializationUtils.toJsonString(finCard));
				throw new KDBizException(ResManager.loadKDString("不能保存fid为0的初始化财务卡片，请联系管理员检查数据。",
						"FaAssetCardInitSaveOp_0", "fi-fa-formplugin",
						new Object[0]));
			}
		}
		// All financial cards are saved together, in one call, only after every card has passed
		// the loop.
		SaveServiceHelper.save(finCards);
	}
}
