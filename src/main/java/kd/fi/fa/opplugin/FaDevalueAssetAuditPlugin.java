/*
 * Applies or reverses an impairment bill against the financial cards of its physical cards.
 * beginOperationTransaction hands the bills to a book-level lock helper with this plugin as
 * handler, and the helper calls back doFaOp. doFaOp dispatches to doAudit or doUnAudit and then
 * saves the bills. Both paths copy or restore financial cards through a DAO that invokes handle on
 * each card to add or subtract the entry's impairment, then repoint each entry's fincard_id via
 * updateEntryFinCard and switch the physical cards' business status. After the transaction,
 * endOperationTransaction resolves each bill's asset book by org and depreciation use and
 * re-depreciates the financial cards the entries point to.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;

public class FaDevalueAssetAuditPlugin extends AbstractOperationServicePlugIn implements IFaOpHandler {

    /**
     * Financial card fields loaded for the copy and restore calls; they cover every field handle
     * reads or writes on a card.
     */
    private static final String[] selector =
            new String[]{"id", "realcard", "decval", "networth", "netamount",
                    "monthdeprechg", "isneeddepre"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill and entry fields that audit, unaudit and the post-transaction step read,
        // including isadjustdepre, which the save plugin sets.
        List<String> fields = e.getFieldKeys();
        fields.add("devalueperiod");
        fields.add("realcard");
        fields.add("fincard");
        fields.add("depreuse");
        fields.add("changebillentry");
        fields.add("changebillentry.bizdate");
        fields.add("decval");
        fields.add("devalueperiod");
        fields.add("businessdate");
        fields.add("decval");
        fields.add("org");
        fields.add("changebillentry.compfieldsv");
        fields.add("isadjustdepre");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaDevalueAssetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // The helper is given this plugin as the handler, so the actual work runs in doFaOp under
        // the lock it takes for the bills.
        FunctionMutexHelperV2Utils
                .doFaOpWithWithBookPcChildLock(operationKey, "fa_asset_devalue", e.getDataEntities(), null, this);
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // Operation keys other than audit and unaudit change nothing, but they still reach the
        // save below.
        switch (operationKey) {
            case "audit":
                doAudit(dataEntities);
                break;
            case "unaudit":
                doUnAudit(dataEntities);
                break;
            default:
                break;
        }
        // Persists the entry fincard_id values rewritten by updateEntryFinCard and handle.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs once the bills are committed: for each bill it finds the asset book of its org and
        // depreciation use and re-depreciates every financial card its entries point to.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> depreUseIds = new HashSet<>(10);
        Set<String> billKeySet = new HashSet<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            long orgId = bill.getLong("org_id");
            long depreuseId = bill.getLong("depreuse_id");
            orgIds.add(orgId);
            depreUseIds.add(depreuseId);
            // The bill key joins org and depreciation use, e.g. org 10 with use 2 gives "10-2";
            // the same key format is rebuilt below for books.
            billKeySet.add("" + orgId + "-" + depreuseId);
        }

        // The two IN filters match every org/use combination, e.g. bills (10,2) and (11,3) also
        // pull book (10,3); such rows are dropped by the billKeySet check.
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "id, org, depreuse",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("depreuse", "in", depreUseIds)});
        Map<String, Long> billBookIdMap = new HashMap<>(dataEntities.length);

        for (DynamicObject book : books) {
            long orgId = book.getLong("org");
            long depreuseId = book.getLong("depreuse");
            String billKey = "" + orgId + "-" + depreuseId;
            if (!billKeySet.contains(billKey)) {
                continue;
            }
            long id = book.getLong("id");
            billBookIdMap.put(billKey, id);
        }
        MainEntityType assetBookType = EntityMetadataCache.getDataEntityType("fa_assetbook");
        DynamicObject[] assetBooks = BusinessDataServiceHelper.load(billBookIdMap.values().toArray(), assetBookType);
        // 组织-折旧用途 --> 资产账簿
        Map<String, DynamicObject> billBookMap = new HashMap<>(dataEntities.length);
        for (DynamicObject book : assetBooks) {
            long orgId = book.getLong("org_id");
            long depreuseId = book.getLong("depreuse_id");
            String billKey = "" + orgId + "-" + depreuseId;
            billBookMap.put(billKey, book);
        }
        for (DynamicObject bill : dataEntities) {
            long orgId = bill.getLong("org_id");
            long depreuseId = bill.getLong("depreuse_id");
            String billKey = "" + orgId + "-" + depreuseId;
            DynamicObject bookObj = billBookMap.get(billKey);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
            // Uses the entries' current fincard ids, which audit and unaudit rewrite to the copied
            // or restored cards.
            Set<Long> finIdSet = entries.stream().map(d -> d.getLong("fincard_id")).collect(Collectors.toSet());
            DepreBook bookBox = new DepreBook(bookObj);
            // 对单据涉及的财务卡片重新计提并记录日志
            bookBox.depreFinCardsAndRecordLog("fa_asset_devalue", finIdSet, false, false, false);
        }
    }


    private void doUnAudit(DynamicObject[] dataEntities) {
        Set<Object> deValueBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long periodId = dataEntity.getLong("devalueperiod.id");
            long depreuseId = dataEntity.getLong("depreuse_id");
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
            Set<Long> realCardIds = new HashSet<>();
            entries.forEach(v -> realCardIds.add(v.getLong("realcard.id")));
            // restoreCard reverts each physical card's financial card for the period and use,
            // calling handle with isAudit false to subtract the entry's impairment; its result
            // maps physical card id to use id to financial card id.
            Map<Long, Map<Long, Long>> resultMap = new FaFinCardDaoOrmImpl()
                    .restoreCard(periodId, depreuseId, realCardIds.toArray(), v -> handle(dataEntity, v, false), selector);

            // 还原财务卡片后，将分录上的财务卡片id更新为还原后的卡片
            updateEntryFinCard(dataEntity, resultMap);
            deValueBillIds.add(dataEntity.getPkValue());
            // Reverses the audit status switch, so cards in READY are held in DEVALUE again.
            FaModiRealStatsUtils.update_oneBill_bizStatus(dataEntity, "changebillentry", "realcard", BizStatusEnum.DEVALUE, BizStatusEnum.READY);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("entityname", "=", "fa_asset_devalue"),
                new QFilter("changebillid", "in", deValueBillIds)};
        // Removes the card dynamic records that audit created for these bills, matched by bill
        // type and bill id.
        DeleteServiceHelper.delete("fa_card_dynamic", filters);
    }

    private void updateEntryFinCard(DynamicObject dataEntity, Map<Long, Map<Long, Long>> resultMap) {
        long depreuseId = dataEntity.getLong("depreuse_id");
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");

        // resultMap is keyed by physical card id, then by depreciation use id; an entry whose card
        // or use has no mapping, or maps to 0, keeps its current fincard_id. Example: {5: {2:
        // 900}} with use 2 sets the entry of card 5 to fincard 900.
        if (!ObjectUtils.isEmpty(resultMap)) {
            for (DynamicObject entry : entries) {
                Map<Long, Long> depreUse2FinID =
                        resultMap.get(entry.getDynamicObject("realcard").getPkValue());
                if (depreUse2FinID == null) {
                    continue;
                }
                Long finID = depreUse2FinID.get(depreuseId);
                if (finID != null && finID != 0) {
                    entry.set("fincard_id", finID);
                }
            }
        }
    }

    private void doAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> dynamicCards = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            long periodId = dataEntity.getLong("devalueperiod.id");
            long depreuseId = dataEntity.getLong("depreuse_id");
            DynamicObjectCollection entries =
                    dataEntity.getDynamicObjectCollection("changebillentry");
            Set<Long> realCardIds = new HashSet<>();
            entries.forEach(v -> realCardIds.add(v.getLong("realcard.id")));
            // copyFinCards creates new financial cards for the period and use, calling handle with
            // isAudit true on each to add the impairment; the result has the layout
            // updateEntryFinCard expects.
            Map<Long, Map<Long, Long>> resultMap = FaFinCardDaoFactory.getInstance()
                    .copyFinCards(periodId, depreuseId, realCardIds.toArray(), v ->
                            handle(dataEntity, v, true), selector, null);
            // 将分录上的财务卡片id更新为复制后的新卡片
            updateEntryFinCard(dataEntity, resultMap);

            // 为尚无卡片动态记录的实物卡片生成动态记录
            dynamicCards.addAll(buildDynamicCard(realCardIds, dataEntity));
            // Releases the bill's physical cards: DEVALUE goes back to READY.
            FaModiRealStatsUtils.update_oneBill_bizStatus(dataEntity, "changebillentry", "realcard", BizStatusEnum.READY, BizStatusEnum.DEVALUE);
        }
        // Dynamic records of all bills are saved in one call.
        if (!dynamicCards.isEmpty()) {
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }
    }

    private Collection<? extends DynamicObject> buildDynamicCard(Set<Long> realCardIds, DynamicObject dataEntity) {
        Object depreUseId = dataEntity.get("depreuse_id");
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "id",
                new QFilter[]{new QFilter("org", "=", dataEntity.get("org_id")),
                        new QFilter("depreuse", "=", depreUseId)});

        // 过滤掉已有动态记录的卡片
        Date periodBeginDate = dataEntity.getDate("devalueperiod.beginDate");
        // A card counts as already recorded when it has a dynamic record for this use dated on or
        // before the period begin date.
        DynamicObjectCollection alreadyDynamic =
                QueryServiceHelper.query("fa_card_dynamic", "realcard",
                        new QFilter[]{new QFilter("depreuse", "=", depreUseId),
                                new QFilter("date", "<=", periodBeginDate),
                                new QFilter("realcard", "in", realCardIds)});
        Set<Long> alreadyIds =
                alreadyDynamic.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());
        // Works on a copy, so the caller's realCardIds stays unchanged.
        realCardIds = new HashSet<>(realCardIds);
        realCardIds.removeAll(alreadyIds);
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        List<DynamicObject> dynamicCards = new ArrayList<>(realCardIds.size());
        DynamicObjectCollection cardEntry =
                dataEntity.getDynamicObjectCollection("changebillentry");
        // Builds one record per remaining entry, dated with the entry's business date and linked
        // to the bill so unaudit can delete it.
        for (DynamicObject card : cardEntry) {
            long cardId = card.getLong("realcard_id");
            if (!realCardIds.contains(cardId)) {
                continue;
            }
            Date bizDate = card.getDate("bizdate");
            DynamicObject dynamicCard = new DynamicObject(type);
            dynamicCard.set("realcard", cardId);
            dynamicCard.set("assetbook", book.get("id"));
            dynamicCard.set("depreuse", depreUseId);
            dynamicCard.set("entityname", "fa_asset_devalue");
            dynamicCard.set("changebillid", dataEntity.getPkValue());
            dynamicCard.set("date", bizDate);
            dynamicCards.add(dynamicCard);
        }
        return dynamicCards;
    }

    /**
     * Applies one entry's impairment to the financial card of the same physical card; only the
     * first matching entry is used.
     */
    private void handle(DynamicObject dataEntity, DynamicObject finCard, boolean isAudit) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
        for (DynamicObject entry : entries) {
            if (entry.getLong("realcard_id") != finCard.getLong("realcard_id")) {
                continue;
            }
            BigDecimal decval = entry.getBigDecimal("decval");
            BigDecimal accumdevalue = finCard.getBigDecimal("decval");
            BigDecimal networth = finCard.getBigDecimal("networth");
            // Example on audit: card decval 100, entry decval 30, networth 1000 and monthdeprechg
            // 0 give decval 130, netamount 870 and monthdeprechg 30; unaudit of that card returns
            // decval to 100, netamount to 900 and monthdeprechg to 0.
            accumdevalue = isAudit ? accumdevalue.add(decval) : accumdevalue.subtract(decval);
            BigDecimal decvalChg =
                    isAudit ? finCard.getBigDecimal("monthdeprechg").add(decval) : finCard.getBigDecimal("monthdeprechg").subtract(decval);
            BigDecimal netAmount = networth.subtract(accumdevalue);
            finCard.set("decval", accumdevalue);
            finCard.set("netamount", netAmount);
            finCard.set("monthdeprechg", decvalChg);
            // 未做折旧调整的卡片需要重新计提
            if (!entry.getBoolean("isadjustdepre")) {
                finCard.set("isneeddepre", true);
            }
            // Points the entry at the card just copied or restored.
            entry.set("fincard_id", finCard.getPkValue());
            break;
        }
    }
}
