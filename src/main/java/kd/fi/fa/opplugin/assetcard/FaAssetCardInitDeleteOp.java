/*
 * Handles deletion of initial asset cards. A validator rejects a card when any of its financial
 * cards belongs to an asset book whose status is "C", or when that financial card has later
 * business. It then adds the errors that FinCardValidator's delete check reports for each card
 * position. handleFinCardsByBook removes every fa_card_fin record whose realcard is one of the
 * asset card ids.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * 初始化资产卡片 删除 插件类
 */
public class FaAssetCardInitDeleteOp extends AbstractAssetCardOp {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The book-status path is added to the field keys so the loaded cards carry the financial
		// entry's book data for the backend check.
		List<String> fieldKeys = e.getFieldKeys();
		// 后端校验需要查询引用账簿状态
		fieldKeys.add("finentry.fincard.assetbook.status");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 后端校验 校验账簿没有启用&未期后
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String operationName = this.getValidateContext().getOperateName();
				// errInfo is keyed by a card's position in getDataEntities, which is how the loop
				// at the end maps errors back to cards.
				Map<Integer, List<String>> errInfo = new HashMap<>(this.getDataEntities().length);
				// This list is created once, before the loop, so each FinCardValidator built below
				// receives the financial cards of the current asset card and of all earlier ones.
				List<DynamicObject> finCards = new ArrayList<>(this.getDataEntities().length);

				for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
					DynamicObject assetCard = dataEntity.getDataEntity();
					// 参与单独多步骤校验的卡片
					DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
					for (DynamicObject entry : finentry) {
						DynamicObject finCard = entry.getDynamicObject("fincard");
						finCards.add(finCard);
						// The book is read from the financial card, and its masterid is used by
						// queryBookStatus to look up the book's current status.
						DynamicObject assetBook = finCard.getDynamicObject("assetbook");
						// 账簿已启用则报错
						if (queryBookStatus(assetBook.getLong("masterid"))) {
							// After this error only the later-business check for this entry is
							// skipped. The FinCardValidator step below still runs for the asset
							// card.
							this.addMessage(dataEntity, operationName,
									ResManager.loadKDString("资产账簿已经启用，不允许删除。",
											"FaInitFinDeleteOpPlugin_0",
											"fi-fa-opplugin",
											new Object[0]),
									ErrorLevel.Error);
							// 后续校验都直接跳过
							continue;
						}

						// 检查卡片是否存在后续业务
						Optional<String> checkResult = checkFutureBiz(finCard);
						// A present value is the checker's description of the later business,
						// which fills the %s of the message.
						if (checkResult.isPresent()) {
							String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法删除：%s",
									"FaInitFinDeleteOpPlugin_1",
									"fi-fa-opplugin",
									new Object[0]),
									checkResult.get());
							this.addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
						}
					}

					// 检查账簿初始化多步骤
					FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
					// putAll overwrites any position key that an earlier iteration already stored.
					errInfo.putAll(validator.validateInitFinCardForDelete());
				}
				// Each index i is a position in getDataEntities. For example, an entry under key 1
				// attaches its messages to the second card.
				for (int i = 0; i < this.getDataEntities().length; ++i) {
					List<String> errMsg = errInfo.get(i);
					if (errMsg != null && !errMsg.isEmpty()) {
						ExtendedDataEntity dataEntity = this.getDataEntities()[i];
						errMsg.forEach(v -> this.addErrorMessage(dataEntity, v));
					}
				}
			}
		});
	}

	@Override
	protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
		// Returns null, so this operation supplies no financial-card validation function. Its
		// delete checks come from the validator added in onAddValidators.
		return null;
	}

	@Override
	protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
		// The asset card ids are the realcard values that the financial cards point to.
		Object[] realcardIds = Arrays.stream(assetCards).map(dyn -> dyn.getLong("id")).toArray();
		DeleteServiceHelper.delete("fa_card_fin", new QFilter[]{new QFilter("realcard", "in", realcardIds)});
	}


	/**
	 * 账簿状态
	 * @param masterid 账簿ID
	 * @return Boolean
	 */
	private Boolean queryBookStatus(Long masterid) {
		// 判断是否启用
		QFilter qStatus = new QFilter("masterid", "=", masterid);
		// The book is loaded through the cache, reading only its status, by matching masterid.
		DynamicObject assetbook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "status", new QFilter[]{qStatus});
		String status = assetbook.getString("status");
		// Only the exact status "C" yields TRUE. Any other status yields FALSE, and deletion of
		// that entry continues to the later-business check.
		if (status.equals("C")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 检查后续业务
	 *
	 * @param finCard 财务卡片对象
	 */
	private Optional<String> checkFutureBiz(DynamicObject finCard) {
		DynamicObject realCard = finCard.getDynamicObject("realcard");
		// The realcard reference is replaced by the card the DAO finds whose masterid equals that
		// reference's primary key.
		realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
		// All fa_card_real ids sharing that masterid are gathered, so every card of the same
		// master is checked, not just one.
		Map<Object, DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache("fa_card_real", "id",
				new QFilter[]{new QFilter("masterid", "=", realCard.getLong("masterid"))});
		Set<Object> realCardPkSet = realCards.keySet();
		Object orgId = finCard.get("org.id");
		// The checker gets the financial card's org and those real card ids. An empty Optional
		// means no later business was found.
		return new FutureBizChecker(null, orgId, realCardPkSet, null).checkWhenun();
	}
}
