/*
 * Validates and carries out deletion of initial financial cards. The validator checks each card's
 * asset book status. For any status other than "C" it looks for open clearing-request lines, later
 * business, asset transfer bills for lease-contract cards, and lease change bills; status "C"
 * rejects the card outright. A batch validator then adds index-keyed errors. Inside the
 * transaction the plugin clears card change entries, loads the cards once and uses that snapshot
 * for several steps: it deletes dynamic-table rows and the non-initial cards on the same real card
 * and depreciation use, deducts split depreciation sums, resets real cards to ADD, and finally
 * removes tracking rows in separate transactions.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 删除初始化财务卡片
 */
public class FaInitFinDeleteOpPlugin extends FaAbstractFinCardOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// The operation name is passed to most of the addMessage calls below so the
				// messages name the operation that failed.
				String operationName = getValidateContext().getOperateName();
				for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
					DynamicObject initFinCard = dataEntity.getDataEntity();
					DynamicObject assetBook = initFinCard.getDynamicObject("assetbook");
					// 已启用账簿的财务卡片： 禁止删除
					if (!"C".equals(assetBook.getString("status"))) {
						// Only the real card's id and asset unit are used for the clearing-request
						// check; the same card is read again further down for its source flag.
						DynamicObject real = initFinCard.getDynamicObject("realcard");
						Long realCardid = real.getLong("id");
						// Selecting the entry field makes the query return one row per
						// clearing-request line, so a bill with several lines is checked line by
						// line.
						String selectFields = Fa.dot("clrapplybill_entry", "realcard");
						// 系统中不存在状态为暂存、已提交的清理申请单
						QFilter[] filters = new QFilter[] {new QFilter("assetunit", "=", real.get("assetunit.id")),
								new QFilter("billstatus", "!=", BillStatus.C)};
						// Finds every bill of the card's asset unit whose status is not C, so only
						// unfinished requests block the delete.
						DynamicObjectCollection clearApplyBills = QueryServiceHelper.query("fa_clearapplybill", selectFields, filters);
						for (DynamicObject clearApplyBill : clearApplyBills) {
							// The Long id is unboxed for a numeric comparison. The loop breaks
							// after the first matching line, so each card gets at most one
							// clearing message.
							if (realCardid == clearApplyBill.getLong("clrapplybill_entry.realcard")) {
								String errorMsg = ResManager.loadKDString("卡片在清理申请单中，不能操作", "FaInitRealCheckClearApplyValidator_0", "fi-fa-opplugin");
								addMessage(dataEntity, errorMsg, ErrorLevel.Error);
								break;
							}
						}

						// An empty result means no later business was found; otherwise the text
						// describes what blocks the delete and is placed into the message.
						Optional<String> checkResult = checkFutureBiz(initFinCard);
						if (checkResult.isPresent()) {
							String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法删除：%s",
										"FaInitFinDeleteOpPlugin_1", "fi-fa-opplugin"), checkResult.get());
							addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
						}

						DynamicObject realCard = initFinCard.getDynamicObject("realcard");
						String sourceFlag = realCard.getString("sourceflag");
						// Only cards created from an initial lease contract are checked against
						// asset transfer lines that reference the real card.
						if (SourceFlagEnum.INITLEASECONTRACT.name().equalsIgnoreCase(sourceFlag)) {
							boolean exists = QueryServiceHelper.exists("fa_asset_transfer", new QFilter[]{new QFilter(Fa.dot("assettransferentry", "realcard"), "=",
									realCard.getPkValue())});
							if (exists) {
								String msg = String.format(ResManager.loadKDString("初始化财务卡片存在后续业务，无法删除：资产移交单: %s",
										"FaCardOperationPlugin_27", "fi-fa-opplugin"), realCard.getString("billno"));
								addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
							}
						}

						if (FaFinCardOperationPlugin.existLeaseChangeBill(initFinCard)) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("卡片的上游租赁合同存在租赁变更单，不允许反审核。",
									"FaCardOperationPlugin_28", "fi-fa-opplugin"));
						}
					} else {
						// A status of "C" on the asset book is the only case that skips the
						// detailed checks and fails the card at once.
						addMessage(dataEntity, operationName, ResManager.loadKDString("资产账簿已经启用，不允许删除。",
								"FaInitFinDeleteOpPlugin_0", "fi-fa-opplugin"), ErrorLevel.Error);
					}
				}
				// 详细信息校验
				// 批量校验
				List<DynamicObject> finCards = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
				// The batch validator returns errors keyed by the card's position. It relies on
				// finCards keeping the same order as getDataEntities, which the index loop below
				// reads.
				FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
				Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();

				for (int i = 0; i < this.getDataEntities().length; i++) {
					List<String> errMsg = errInfo.get(i);
					if (errMsg != null && !errMsg.isEmpty()) {
						ExtendedDataEntity dataEntity = this.getDataEntities()[i];
						errMsg.forEach(v -> this.addErrorMessage(dataEntity, v));
					}
				}

			}

		});
	}

	// 检查资产后续业务
	private Optional<String> checkFutureBiz(DynamicObject finCard) {
		// Reloads the real card by primary key to get its masterid, because the loaded card may
		// not carry that field.
		DynamicObject realCard = finCard.getDynamicObject("realcard");
		realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
		// Gathers every real card that shares the master id, so later business on any card with
		// that master counts. For example, if ids 11 and 12 both have masterid 11, both are
		// checked.
		DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));
		Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());

		Object orgId = finCard.get("org.id");
		// Passes the organization and the collected real card ids to FutureBizChecker. Whatever
		// checkWhenun returns becomes the Optional handed back to the validator.
		return new FutureBizChecker(null, orgId, realCardPkSet, null).checkWhenun();
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields cover what the validator and the transaction read from the data entities,
		// including the real card's source bill fields and the asset book.
		e.getFieldKeys().add("realcard");
		e.getFieldKeys().add(Fa.dot("realcard", "srcbillentityname"));
		e.getFieldKeys().add(Fa.dot("realcard", "srcbillid"));
		e.getFieldKeys().add("depreuse");
		e.getFieldKeys().add("assetbook");
		e.getFieldKeys().add("finaccountdate"); 
		e.getFieldKeys().add("period");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("depreuse");
		e.getFieldKeys().add("endperiod");
		e.getFieldKeys().add("id");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The change table entries are removed first, before the cards are re-queried and the
		// related data is cleaned up.
		super.beginOperationTransaction(e);
		final DynamicObject[] dataEntities = e.getDataEntities();
		// 同时也要删除卡片变动表数据
		FaAssetCardUtils.deleteAssetCardFinEntry4FinDelete(dataEntities);

		// The primary keys drive both the re-query below and the tracking cleanup at the end.
		List<Object> pks = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			pks.add(dataEntity.getPkValue());
		}

		IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
		String selector = Fa.join(new String[]{"id", "realcard", "period", Fa.dot("realcard", "masterid"),
				"bizperiod", "depreuse", "org", Fa.dot("assetbook", "startperiod")}, ",");
		// 保存原始数据，后面可能会再次查询处理
		DynamicObject[] finCards = dao.query(selector, new QFilter("id", "in", pks));
		// This runs on the snapshot queried just before the deletes, so the real card and
		// depreciation-use values are still readable.
		deleteNonInitFinCard(e, finCards);

		// Split depreciation sums are deducted using the same snapshot of deleted cards.
		new DepreSplitSum().deductForFinCard(finCards, false);

		// 修改真实卡片业务状态，卡片变动没有数据
		Set<Object> realCardPKs = new HashSet<>(finCards.length);
		for (DynamicObject finCard : finCards) {
			Object realCardPK = finCard.getDynamicObject("realcard").getPkValue();
			realCardPKs.add(realCardPK);
		}
		// Skips the real card query and save when no cards were loaded.
		if (!realCardPKs.isEmpty()) {
			DynamicObject[] realCardEntity = FaRealCardDaoFactory.getInstance().query("bizstatus", new QFilter("id", "in", realCardPKs));
			for (DynamicObject dyn : realCardEntity) {
				// Each referenced real card goes back to the ADD business status, since its
				// financial card no longer exists.
				dyn.set("bizstatus", BizStatusEnum.ADD);
			}
			SaveServiceHelper.save(realCardEntity);
		}

		// Tracking rows are removed last, after all entity changes in this transaction.
		deleteBotp(pks.toArray(new Object[0]));
	}

	// 删除BOTP数据
	private void deleteBotp(Object[] finCardIdArr) {
		// Each parameter row holds one card id, for one execution of the batched delete.
		List<Object[]> params = new ArrayList<>(finCardIdArr.length);
		for (Object finCardId : finCardIdArr) {
			params.add(new Object[]{finCardId});
		}
		// Each delete uses its own new transaction, so it commits independently of the operation
		// transaction. On failure it is marked for rollback and the exception is rethrown, which
		// stops the rest of the operation; the sys delete only runs once the fa delete succeeds.
		try (TXHandle tx = TX.requiresNew()) {
			DBRoute routeFa = DBRoute.of("fa");
			// Removes the card's rows from the fa tracking table, matched by ftid.
			String deleteFinTc = "delete from t_fa_card_fin_tc where ftid = ?;";
			try {
				DB.executeBatch(routeFa, deleteFinTc, params);
			} catch (Exception ex) {
				tx.markRollback();
				throw ex;
			}
		}

		try (TXHandle tx = TX.requiresNew()) {
			DBRoute routeSys = DBRoute.of("sys");
			// Removes the bill tracker rows whose ftbillid is one of the deleted card ids, on the
			// sys route.
			String deleteSysBotp = "delete from t_botp_billtracker where ftbillid = ?;";
			try {
				DB.executeBatch(routeSys, deleteSysBotp, params);
			} catch (Exception ex) {
				tx.markRollback();
				throw ex;
			}
		}

	}

	// 删除非初始化卡片
	private void deleteNonInitFinCard(BeginOperationTransactionArgs e, DynamicObject[] finCards) {

		IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
		String selector = Fa.join(new String[]{"id", "realcard", Fa.dot("realcard", "masterid"),
				"bizperiod", "depreuse", "org", "period"}, ",");
		// Real card master ids are grouped by depreciation use so that one fa_card_dynamic delete
		// runs per use instead of one per card.
		Map<Long, Set<Long>> depreUseId2RealCardIds = new HashMap<>(2); // 删除本次初始化财务卡片时，先删除其对应的卡片动态表
		for (DynamicObject finCard : finCards) {
			long depreUse = finCard.getLong(Fa.id("depreuse"));
			Set<Long> realCardIds = depreUseId2RealCardIds.get(depreUse);
			if (realCardIds == null) {
				realCardIds = new HashSet<>(8);
				depreUseId2RealCardIds.put(depreUse, realCardIds);
			}
			realCardIds.add(finCard.getLong(Fa.dot("realcard", "masterid")));
		}
		for (Map.Entry<Long, Set<Long>> entry : depreUseId2RealCardIds.entrySet()) {
			// Deletes dynamic rows whose depreuse matches the key and whose realcard is one of the
			// collected master ids.
			DeleteServiceHelper.delete("fa_card_dynamic", new QFilter[]{new QFilter("depreuse", "=",
					entry.getKey()), new QFilter("realcard", "in", entry.getValue())});
		}

		// 删除同一实物卡片、同一折旧用途下的非初始化财务卡片
		Map<Object, Set<Object>> real_depreuses = new HashMap<>();
		// Only cards whose bizperiod id is 0 (initial cards) contribute. For example, card on
		// realcard 10 with depreuse 1 and bizperiod 0 yields {10: {1}}.
		for (DynamicObject finCard : finCards) {
			Long bizPeriodId = finCard.getLong("bizperiod.id");
			if (bizPeriodId != 0) {
				continue;
			}

			Object realCardPK = finCard.getDynamicObject("realcard").getPkValue();
			if (!real_depreuses.containsKey(realCardPK)) {
				real_depreuses.put(realCardPK, new HashSet<>());
			}
			Set<Object> depreuseIdLst = real_depreuses.get(realCardPK);
			depreuseIdLst.add(finCard.getDynamicObject("depreuse").getPkValue());
		}

		// Loads every financial card on the collected real cards, whatever its depreciation use or
		// period.
		DynamicObject[] real2AllFincards = dao.query(selector, new QFilter("realcard", "in", real_depreuses.keySet()).toArray());
		Set<Object> notInitFinCardPKs = new HashSet<>();
		for (DynamicObject finCard : real2AllFincards) {
			Set<Object> toHandleDepreUseSet = real_depreuses.get(finCard.getLong("realcard.id"));
			// Cards whose depreciation use was not among the initial cards deleted for that real
			// card are left alone.
			if (!toHandleDepreUseSet.contains(finCard.getLong("depreuse.id"))) {
				continue;
			}

			Long bizPeriodId = finCard.getLong("bizperiod.id");
			// A non-zero bizperiod marks a non-initial card. With the map {10: {1}}, a card on
			// realcard 10, depreuse 1 and bizperiod 5 is deleted, while one on depreuse 2 is kept.
			if (bizPeriodId != 0) {
				notInitFinCardPKs.add(finCard.getPkValue());
			}
		}
		if (!notInitFinCardPKs.isEmpty()) {
			// Uses one delete for all collected ids, and only when at least one was found.
			dao.delete(new QFilter("id", "in", notInitFinCardPKs));
		}
	}

}
