/*
 * Handles saving financial asset cards: it loads extra properties, validates each card, and before
 * the save transaction recomputes net worth and net amount on every card. It then links cards to
 * matching real cards when the whole batch qualifies. The custom validator maps errors back to
 * cards by their position in the batch. Before the transaction, two batch queries run: one finds
 * real cards by org and number, the other finds existing financial cards by org and depreciation
 * use. After the transaction, the saved cards are passed to FaAssetCardUtils to update the asset
 * card's financial entries.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

public class FaFinCardSaveOp extends FaAbstractFinCardOp {

    private final static String getFMT() {
        return ResManager.loadKDString("财务入账日期(%1$s)必须晚于启用日期(%2$s)", "FaFinCardSaveOp_0", "fi-fa-opplugin", new Object[0]);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.join(".", "realcard", "sourceflag"));
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("number");
        fieldKeys.add("decval");
        fieldKeys.add("assetcat");
        fieldKeys.add("assetbook");
        fieldKeys.add("bizperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                OperateOption option = getOption();
                // Save validation is switched off only when the option variable is present and its
                // value is exactly the string "true"; any other value leaves it on.
                if (option.containsVariable("ignore_validate_initial_fincard") && "true".equals(option.getVariableValue("ignore_validate_initial_fincard"))) {
                    validator.setValidateSave(Boolean.FALSE);
                }
                Map<Integer, List<String>> errInfo = validator.validateFinCardForSave();
                // 按数据包索引将错误信息挂到对应的数据实体上
                for (int i = 0; i < getDataEntities().length; i++) {
                    // A missing or empty list means that card passed; otherwise each message is
                    // attached to the card at the same index.
                    List<String> errMsg = errInfo.get(i);
                    if (errMsg != null && !errMsg.isEmpty()) {
                        ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                    }
                }
            }
        });
        // The lease-push check runs as a separate validator after the financial card checks.
        e.addValidator(new LeasePushCardValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);
        Set<Boolean> isImportSet = new HashSet<>(dataEntities.length);
        // Seeding the set with true means its size goes above one exactly when at least one card
        // has isimport false; the check further down then skips linking for the whole batch.
        isImportSet.add(true);
        for (DynamicObject fincard : dataEntities) {
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            // Net worth and net amount are recomputed for every card before any early return, so
            // they are set even when no linking happens.
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
            orgIdSet.add(fincard.getLong("org_id"));
            numbersFinSet.add(fincard.getString("number"));
            depreuseIdSet.add(fincard.getLong("depreuse_id"));
            isImportSet.add(fincard.getBoolean("isimport"));
        }
        // A single query covers every org and number in the batch, so it can return cross pairs
        // (an org from one card with a number from another); the map below keeps the pairing
        // exact.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "sourceflag", "realaccountdate", "billstatus"), new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("number", "in", numbersFinSet)
        });
        Set<String> numbersSet = new HashSet<>();
        Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            // The key is org id plus "-" plus number, for example org 100 and number FA001 give
            // "100-FA001"; the lookup below builds the same key from org_id.
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
            numbersSet.add(realCard.getString("number"));
            // If any matched real card has a source flag other than IMPORT, the method returns and
            // no card in the batch is linked.
            if (!realCard.getString("sourceflag").equals("IMPORT"))
                return;
        }
        if (isImportSet.size() > 1)
            return;
        // Stops when no real card matched, because nothing can be linked.
        if (realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1)
            return;
        // Numbers that already have a financial card in the same org and depreciation use are
        // collected so they are not linked a second time.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "number", new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("depreuse", "in", depreuseIdSet)
        });
        Set<String> existNumbers = finCards.stream().map(t -> t.getString("number")).collect(Collectors.toSet());
        for (DynamicObject finCard : dataEntities) {
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard == null)
                continue;
            String realCardStates = realCard.getString("billstatus");
            // Links only when the real card is in audited status C and no financial card with this
            // number already exists.
            if (realCardStates.equals(BillStatus.C.name()) && !existNumbers.contains(finCard.getString("number"))) {
                Date realcardDate = realCard.getDate("realaccountdate");
                Date finDate = finCard.getDate("finaccountdate");
                // A financial entry date earlier than the real card's entry date leaves this card
                // unlinked; an equal date still links.
                if (finDate.before(realcardDate))
                    continue;
                long realCardId = realCard.getLong("id");
                // Copies the real card's id, bill number and category, and uses its head-using
                // department as the depreciation department.
                finCard.set("realcard_id", realCardId);
                finCard.set("billno", realCard.getString("billno"));
                finCard.set("assetcat_id", realCard.getLong("assetcat"));
                finCard.set("depredept_id", realCard.getLong("headusedept"));
                DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
                // Adds a source link row (seq 1) pointing at the real card: the source table id
                // comes from metadata, and the source bill id and row id are both set to the real
                // card id.
                DynamicObject billHead = billHeads.addNew();
                Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
                billHead.set("seq", 1);
                billHead.set("billhead_lk_stableid", realCardTableId);
                billHead.set("billhead_lk_sbillid", realCardId);
                billHead.set("billhead_lk_sid", realCardId);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Runs after the save work so the asset card's financial entries reflect the saved card
        // values.
        FaAssetCardUtils.updateAssetCardFinEntry4FinSave(e.getDataEntities());
    }
}
