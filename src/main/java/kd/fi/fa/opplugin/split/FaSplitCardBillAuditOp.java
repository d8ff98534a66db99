/*
 * Audits an asset split bill. For each bill it first copies the split source real card, then edits
 * that card to match the first split row and clones one new real card and one new financial card
 * for every further row. getSpiltRealDy, splitCard and getSpiltFinDy do no saving themselves; they
 * fill a shared map of six named lists. doFaOp then saves those lists in a fixed order: edited
 * original real cards, edited original financial cards, depreciation setups, dynamic records, new
 * real cards, then new financial cards. Last, it writes the ids, bill numbers and card numbers it
 * generated back onto the bill rows and saves the bills.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;

/**
 * Implements IFaOpHandler so that beginOperationTransaction can pass this instance to the mutex
 * helper, which is how doFaOp gets called with the data entities.
 */
public class FaSplitCardBillAuditOp extends AbstractOperationServicePlugIn implements IFaOpHandler {

    /**
     * Table id of fa_card_real, resolved once per class load; getSpiltFinDy writes it as the
     * source table of the billhead_lk link row on each new financial card.
     */
    private static final Long REAL_CARD_TABLE_ID = EntityMetadataCache
        .loadTableDefine("fa_card_real", "fa_card_real").getTableId();

    private final MainEntityType finCardType = EntityMetadataCache.getDataEntityType("fa_card_fin");
    /**
     * Row type of the billhead_lk entry collection on fa_card_fin; getSpiltFinDy needs it to build
     * a fresh link row for each cloned financial card.
     */
    private final DynamicObjectType billHeadType = ((EntryProp)finCardType.getProperty("billhead_lk"))
        .getDynamicCollectionItemPropertyType();
    private static final Log logger = LogFactory.getLog("kd.fi.fa.opplugin.spli.FaSplitCardBillAuditOp");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("splitperiod");
        // 拆分原卡片
        fieldKeys.add("split_realcard");
        fieldKeys.add("assetsplitentry");

        fieldKeys.add(Fa.dot("assetsplitentry", "realcard"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_assetamount"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_originalval"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_accumdepre"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_addupyeardepre"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_decval"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_preresidualval"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_networth"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_netamount"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_originalamount"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_incometax"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthorigvalchg"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_yearorigvalchg"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthdepre"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthdeprechg"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_bakrealcard"));

        fieldKeys.add("subassetsplitentry");

        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_realcard"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_cardnumber"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_cardbillno"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_unit"));

        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_fincard"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_basecurrency"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_assetamount"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_originalval"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_accumdepre"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_addupyeardepre"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_decval"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_preresidualval"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_networth"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_netamount"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_originalamount"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_incometax"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthorigvalchg"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_yearorigvalchg"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthdepre"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthdeprechg"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_assetname"));

        fieldKeys.add(Fa.dot("split_realcard", "bizstatus"));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered here, so they run before beginOperationTransaction and
        // doFaOp on the bills they check.
        super.onAddValidators(e);
        e.addValidator(new FaSplitCardBillAuditValidator());
        e.addValidator(new FaSplitCardBillSubmitCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("FaSplitCardBillAuditOpBeginLog进入Begin方法");
        String operationKey = e.getOperationKey();
        // doFaOp reads the transaction args back out of this map under the key "beginArgs", so the
        // key here and there must match.
        Map<String, Object> otherParams = new HashMap<>(1, 1f);
        otherParams.put("beginArgs", e);
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_assetsplitbill", e.getDataEntities(), otherParams,
            this);
    }

    @Override
    public void doFaOp(String operationKey, String billName, final DynamicObject[] dataEntities,
                       Map<String, Object> otherParams) {
        BeginOperationTransactionArgs e = (BeginOperationTransactionArgs)otherParams.get("beginArgs");

        for (DynamicObject bill : dataEntities) {
            // 更新业务处理
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.READY, BizStatusEnum.SPLIT);

            Long orgId = bill.getLong("org_id");
            boolean isMergedCard = bill.getBoolean(Fa.dot("split_realcard", "mergedcard"));
            String saveEntityName =
                    isMergedCard ?
                            "fa_asset_card" :
                            "fa_card_real";
            //实物卡片单或并表
            Object realPK = bill.get("split_realcard_id");
            Map<Object, Object> realCardIdMap = null;

            if(!isMergedCard) {
                // Copies the source real card through the DAO that matches the card kind. This
                // runs before any split change is saved, so the copy is taken from the card as it
                // was before the split. The returned id map is later used by copyBefRowCard for
                // every split row.
                realCardIdMap = FaRealCardDaoFactory.getInstance().copyCards(new Object[] {realPK}, null, orgId, null, null, null);
            } else {
                realCardIdMap = FaRealCardDaoFactory.getAssetCardInstance().copyCards(new Object[] {realPK}, null, orgId, null, null, null);
            }

            // Only the first split row and its sub rows drive the real card building below; every
            // split row is handled again later by splitCard for financial cards.
            DynamicObjectCollection befRowDys = bill.getDynamicObjectCollection("assetsplitentry");
            DynamicObject firstBefRowDy = befRowDys.get(0);
            long befRealId = firstBefRowDy.getLong("realcard_id");//修改前的实物卡片真实id
            DynamicObjectCollection aftRowDys =
                firstBefRowDy.getDynamicObjectCollection("subassetsplitentry");
            //查询和原来相关的数据
            DynamicObject befRealDy = BusinessDataServiceHelper.loadSingle(befRealId,saveEntityName);
            // Setups and dynamic records are matched on the real card's masterid, so records of
            // every version of the card are picked up.
            QFilter rCardFilter = new QFilter("realcard", "=", firstBefRowDy.getLong("realcard.masterid"));
            DynamicObjectCollection setups = QueryServiceHelper.query("fa_depresplitsetup",
                    "id", rCardFilter.toArray());
            // Loads the full setup objects so that getSpiltRealDy can clone them complete for each
            // new real card.
            Object[] setupIds = setups.stream().map(v -> v.get("id")).toArray();
            DynamicObject[] setupObjs = BusinessDataServiceHelper.load(setupIds,
                    EntityMetadataCache.getDataEntityType("fa_depresplitsetup"));
            // 获取修改的实物动态数据
            DynamicObject[] dynCards = BusinessDataServiceHelper.load("fa_card_dynamic",
                    "realcard,assetbook,depreuse,period,entityname,changebillid, date",rCardFilter.toArray());
            //分别记录新增实物卡片、更新实物卡片、新增购置计提配置、新增变动数据、新增财务卡片、更新财务卡片
            Map<String, List<DynamicObject>> result = new HashMap<>();
            // These six lists are shared, through the result map, by getSpiltRealDy and
            // getSpiltFinDy, which append to them. doFaOp saves their contents afterwards.
            List<DynamicObject> newRCardLst = new ArrayList<>();
            List<DynamicObject> srcRCardLst = new ArrayList<>();
            List<DynamicObject> depreSplitSetupLst = new ArrayList<>();
            List<DynamicObject> depreDynamicLst = new ArrayList<>();
            List<DynamicObject> newFCardLst = new ArrayList<>();
            List<DynamicObject> srcFCardLst = new ArrayList<>();
            result.put("newRCardLst", newRCardLst);
            result.put("srcRCardLst", srcRCardLst);
            result.put("depreSplitSetupLst", depreSplitSetupLst);
            result.put("depreDynamicLst", depreDynamicLst);
            result.put("newFCardLst", newFCardLst);
            result.put("srcFCardLst", srcFCardLst);
            // step2 循环生成实物卡片单据并保存
            DynamicObject firstAftRowDy = aftRowDys.get(0);
            // Sub row 0 uses newId 0, which means "edit the original card". That call throws if
            // the row's aft_realcard is not the split row's own real card.
            getSpiltRealDy(result, 0L, firstAftRowDy, firstBefRowDy, befRealDy, bill, setupObjs, dynCards);

            // Each sub row after the first needs one id. For example, 3 sub rows produce 2 ids,
            // and row i takes newIds[i-1].
            long[] newIds = DB.genLongIds("t_fa_card_real", aftRowDys.size() - 1);
            for (int i = 1; i < aftRowDys.size(); i++) {
                long newId = newIds[i-1];
                DynamicObject aftRowDy = aftRowDys.get(i);
                getSpiltRealDy(result, newId, aftRowDy, firstBefRowDy, befRealDy, bill, setupObjs, dynCards);
            }
            // Original first, then new cards in sub-row order. As a result, index i of
            // splitRealDys lines up with sub row i, which splitCard relies on when it picks the
            // real card for each financial card.
            List<DynamicObject> splitRealDys = new ArrayList<>();
            splitRealDys.addAll(srcRCardLst);
            splitRealDys.addAll(newRCardLst);

            // One copy service instance is shared by every splitCard call and by the saves below,
            // so the clones it makes and the saves it runs go through the same object.
            FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);
            // 按照拆分单的拆分分录循环处理 支持一分多
            for (DynamicObject befRowDy : befRowDys) {
                splitCard(result, copycard, befRowDy, bill.getPkValue(), realCardIdMap, splitRealDys);
            }

            // The edited original real cards and financial cards are saved directly. Only the new
            // cards go through the batched save operation further down.
            SaveServiceHelper.save(srcRCardLst.toArray(new DynamicObject[0]));
            FaShareOpUtils.saveFaShare(srcRCardLst, saveEntityName);//更新拆出的卡片
            copycard.saveService(srcFCardLst.toArray(new DynamicObject[0]));

            // step4 购置计提配置保存
            SaveServiceHelper.save(depreSplitSetupLst.toArray(new DynamicObject[0]));
            // step5 实物动态记录保存
            SaveServiceHelper.save(depreDynamicLst.toArray(new DynamicObject[0]));

            // The options are passed to the "save" operation of the new real cards, under the keys
            // skipbillnovalidator and ignoreinteraction.
            OperateOption option = OperateOption.create();
            option.setVariableValue("skipbillnovalidator", "true");
            option.setVariableValue("ignoreinteraction", "true");
            // Saves new real cards in batches of 200. With 450 cards the loop saves [0,200) and
            // [200,400), then the remainder block saves [400,450). With exactly 400 cards
            // fromIndex ends at 400 and no remainder batch runs. With none, nothing is saved. Each
            // result goes through FaCommonUtils.handleOperationResult.
            int count = 200;
            int fromIndex = 0;
            int toIndex = fromIndex + count;
            while (toIndex <= newRCardLst.size()) {
                List<DynamicObject> subList = newRCardLst.subList(fromIndex, toIndex);
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", saveEntityName,
                    subList.toArray(new DynamicObject[0]), option);
                FaCommonUtils.handleOperationResult(saveResult);
                fromIndex = toIndex;
                toIndex = fromIndex + count;
            }
            // Catches the last partial batch when the count is not a multiple of 200.
            if (fromIndex < newRCardLst.size()) {
                List<DynamicObject> subList = newRCardLst.subList(fromIndex, newRCardLst.size());
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", saveEntityName,
                    subList.toArray(new DynamicObject[0]), option);
                FaCommonUtils.handleOperationResult(saveResult);
                logger.info("FaSplitCardBillAuditOpBeginLog退出begin方法");
            }
            // Keyed by card id. The ids come from genLongIds, so toMap meets no duplicate keys.
            Map<Object, DynamicObject> newRCardMap =
                newRCardLst.stream().collect(Collectors.toMap(v -> v.get("id"), v -> v));
            // New real cards were cloned with billno and number cleared. Their values are read
            // only after the save operation above, and each matching financial card receives the
            // same billno and number.
            for (DynamicObject newFCard : newFCardLst) {
                DynamicObject newRCard = newRCardMap.get(newFCard.get("realcard_id"));
                assert newRCard != null;
                newFCard.set("billno", newRCard.get("billno"));
                newFCard.set("number", newRCard.get("number"));
            }
            // A light fa_card_real_base object carrying only id and assetname is built to act as
            // the sub row's aft_realcard reference.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_real_base");
            for (DynamicObject befRowDy : befRowDys) {
                for(DynamicObject aftRowDy : befRowDy.getDynamicObjectCollection("subassetsplitentry")) {
                    DynamicObject newRCard = newRCardMap.get(aftRowDy.get("aft_realcard_id"));
                    // Only sub rows whose aft_realcard_id was set to a new card in getSpiltFinDy
                    // are found here. The row that keeps the original card has no map entry and is
                    // left unchanged.
                    if (newRCard != null) {
                        aftRowDy.set("aft_cardbillno", newRCard.getString("billno"));
                        aftRowDy.set("aft_cardnumber", newRCard.getString("number"));
                        DynamicObject rCardBase = (DynamicObject)dataEntityType.createInstance();
                        rCardBase.set("id", newRCard.get("id"));
                        rCardBase.set("assetname", newRCard.get("assetname"));
                        aftRowDy.set("aft_realcard", rCardBase);
                    }
                }
            }

            // Ordinary cards save new financial cards in the same 200-per-batch scheme as the real
            // cards. For merged cards the whole list goes to updateDepreSplitAndConfig at once
            // instead.
            if(!isMergedCard) {
                fromIndex = 0;
                toIndex = fromIndex + count;
                OperateOption finSaveOption = OperateOption.create();
                while (toIndex <= newFCardLst.size()) {
                    List<DynamicObject> subList = newFCardLst.subList(fromIndex, toIndex);
                    copycard.saveOperate(subList.toArray(new DynamicObject[0]), finSaveOption);
                    fromIndex = toIndex;
                    toIndex = fromIndex + count;
                }
                if (fromIndex < newFCardLst.size()) {
                    List<DynamicObject> subList = newFCardLst.subList(fromIndex, newFCardLst.size());
                    copycard.saveOperate(subList.toArray(new DynamicObject[0]), finSaveOption);
                }
            } else {
                copycard.updateDepreSplitAndConfig(newFCardLst.toArray(new DynamicObject[0]));
            }
        }
        // Saves the bills after every card. This stores the values written onto the rows during
        // processing: bef_bakrealcard_id, bef_fincard_id, bef_monthdepre, aft_fincard_id,
        // aft_realcard_id, aft_cardbillno, aft_cardnumber and aft_realcard.
        SaveServiceHelper.save(dataEntities);
    }

    private void splitCard(Map<String, List<DynamicObject>> result, FaCopyFinCardService copycard, DynamicObject befRowDy, Object billId,
                           Map<Object, Object> realCardIdMap, List<DynamicObject> splitRealDys) {
        // 2. 循环生成财务卡片单据并保存
        long befRealId = befRowDy.getLong("realcard_id");//修改前的实物卡片真实id
        DynamicObjectCollection aftRowDys =
            befRowDy.getDynamicObjectCollection("subassetsplitentry");
        //查询和原来相关的数据
        DynamicObject befRealDy =
            BusinessDataServiceHelper.loadSingle(befRealId, "fa_card_real");
        long befFinId = befRowDy.getLong("bef_fincard_id");//修改前财务卡片真实id
        DynamicObject befFinDy =
            BusinessDataServiceHelper.loadSingle(befFinId, "fa_card_fin");

        Long orgId = befFinDy.getLong("org_id");
        long depreuseId = befFinDy.getLong("depreuse_id");
        // The asset book is found from the financial card's org and depreciation use; its
        // curperiod sets the copy period and the bizperiod of new financial cards.
        DynamicObject assetBook = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreuseId, "curperiod");
        long curPeriod = assetBook.getLong("curperiod");

        // May rewrite bef_fincard_id on the row, which is why the ids are read again and both
        // cards are reloaded right after.
        copyBefRowCard(befRowDy, befRealDy, befFinDy, curPeriod, realCardIdMap);

        befRealId = befRowDy.getLong("realcard_id");//修改前的实物卡片真实id
        befFinId = befRowDy.getLong("bef_fincard_id");//修改前财务卡片真实id
        befRealDy = BusinessDataServiceHelper.loadSingle(befRealId, "fa_card_real");
        befFinDy =
            BusinessDataServiceHelper.loadSingle(befFinId, "fa_card_fin");

        BigDecimal depredAmount = befFinDy.getBigDecimal("depredamount");

        long bizPeriodId = befFinDy.getLong("bizperiod_id");
        BigDecimal addidepreamount = befFinDy.getBigDecimal("addidepreamount");
        // Depreciation amount given to every resulting card. For example, depredamount 12 and
        // addidepreamount 1 give 11 when the card's bizperiod is the current period, and 12
        // otherwise.
        BigDecimal curDepredAmount = depredAmount;
        BigDecimal curMonthDeper = this.getCurMonthDeper(befFinDy.getPkValue());
        if (bizPeriodId == curPeriod) {
            curDepredAmount = curDepredAmount.subtract(addidepreamount);
        }
        // Stores the financial card's current monthdepre on the row, fetched from the database by
        // getCurMonthDeper.
        befRowDy.set("bef_monthdepre", curMonthDeper);

        // The bd_period record of the current period, written as bizperiod on every new financial
        // card.
        DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne(curPeriod);
        //修改
        DynamicObject firstAftRowDy = aftRowDys.get(0);
        // Sub row i is paired with splitRealDys entry i, whose ordering doFaOp builds from the
        // first split row's sub rows.
        DynamicObject firstSplitRealDy = splitRealDys.get(0);
        getSpiltFinDy(result, copycard, 0L, firstAftRowDy, befRowDy, befFinDy, befRealDy,
                firstSplitRealDy, curDepredAmount, period);
        //新增
        long[] newIds = DB.genLongIds("t_fa_card_fin", aftRowDys.size() - 1);
        for (int i = 1; i < aftRowDys.size(); i++) {
            DynamicObject aftRowDy = aftRowDys.get(i);
            DynamicObject splitRealDy = splitRealDys.get(i);
            long newId = newIds[i - 1];
            getSpiltFinDy(result, copycard, newId, aftRowDy, befRowDy, befFinDy, befRealDy,
                splitRealDy, curDepredAmount, period);
        }
    }

    /**
     * Reads monthdepre for one financial card id straight from the database. Returns zero when no
     * row matches.
     */
    private BigDecimal getCurMonthDeper(Object finId) {
        QFilter idfilter = new QFilter("id", "=", finId);
        DynamicObject finDy = QueryServiceHelper.queryOne("fa_card_fin", "id,monthdepre", new QFilter[] {idfilter});
        if (finDy != null) {
            return finDy.getBigDecimal("monthdepre");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 生成实物卡片单据的DynamicObject
     *
     * @param newId 子单据编号，0表示原卡片，>0表示新卡片
     * @param aftRowDy 子单据数据包
     * @param befRowDy 主单据数据包
     * @param befRealDy 原始实物卡片数据包
     * @param bill 主单据
     */
    private void getSpiltRealDy(Map<String, List<DynamicObject>> result, long newId,
                                DynamicObject aftRowDy, DynamicObject befRowDy, DynamicObject befRealDy, DynamicObject bill,
                                DynamicObject[] setupObjs, DynamicObject[] dynCards) {
        // 取出数据收集容器
        List<DynamicObject> newRCardLst = result.get("newRCardLst");
        // All four lists belong to the shared result map, so appending here adds the cards to
        // doFaOp's later saves.
        List<DynamicObject> srcRCardLst = result.get("srcRCardLst");
        List<DynamicObject> depreSplitSetupLst = result.get("depreSplitSetupLst");
        List<DynamicObject> depreDynamicLst = result.get("depreDynamicLst");

        long befRealId = befRowDy.getLong("realcard_id");//拆分前实物卡片真实id
        long aftRealId = aftRowDy.getLong("aft_realcard_id");//拆分后的实物卡片id
        BigDecimal assetamount = aftRowDy.getBigDecimal("aft_assetamount");//要设置的数量
        Object billId = bill.getPkValue();
        String billNo = bill.getString("billno");

        DynamicObject realCard;
        // Finds the source card's financial card whose endperiod equals the value getSpiltFinDy
        // writes on new financial cards, and takes its asset book's current period as the begin
        // period for cloned setups.
        QFilter qrealCardId = new QFilter("realcard", "=",  befRealDy.getLong("id"));
        QFilter qperiod = new QFilter("endperiod", "=", 99999999999L);
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "assetbook.curperiod.id curperiod",
                new QFilter[] {qrealCardId, qperiod});
        long curperiod = finCard.getLong("curperiod");

        // A positive newId clones the source card. Zero means the source card itself is edited.
        if (newId > 0) {// 新卡数据生成
            // befRealDy is edited by the sub row 0 call before any clone is made. Assetamount and
            // bizstatus are set again right below, so those two edits never carry over into a
            // clone.
            DynamicObject newRealCard = (DynamicObject)new CloneUtils(true, true).clone(befRealDy);//使用克隆生成新实物卡片
            newRealCard.set("id", newId);//设置id
            newRealCard.set("masterid", newId);// 拆分需要重新构建新的masterid
            newRealCard.set("originaldata", Boolean.TRUE);//设置是原始数据
            // 设置单据号码为空，走新单据号码生成
            newRealCard.set("billno", null);
            // Number and barcode are cleared together with billno. doFaOp reads the billno and
            // number values back after the save.
            newRealCard.set("number", null);
            newRealCard.set("barcode", null);
            newRealCard.set("billhead_lk", null);
            // 资产名称
            newRealCard.set("assetname", aftRowDy.get("aft_assetname"));
            // 资产数量
            newRealCard.set("assetamount", assetamount);
            // Marks the clone as a split product and links it to this bill through srcbillid,
            // srcbillentityname and srcbillnumber.
            newRealCard.set("sourceflag", SourceFlagEnum.SPLIT.name());
            newRealCard.set("bizstatus", BizStatusEnum.READY);
            newRealCard.set("initialcard", Boolean.FALSE);
            newRealCard.set("srcbillid", billId);
            newRealCard.set("srcbillentityname", "fa_assetsplitbill");
            newRealCard.set("srcbillnumber", billNo);
            // 加入列表最后统一保存
            newRCardLst.add(newRealCard);
            realCard = newRealCard;
        } else {
            // 原卡数据修改。校验检查
            if (befRealId != aftRealId) {
                // The first sub row must refer to the same real card as its split row. Otherwise
                // the whole operation stops with this business exception.
                throw new KDBizException(
                    ResManager.loadKDString("拆分数据异常，请检查！", "FaSplitCardBillAuditOp_0", "fi-fa-opplugin", new Object[0]));
            }
            // 资产数量
            befRealDy.set("assetamount", assetamount);
            befRealDy.set("bizstatus", BizStatusEnum.READY);
            // 加入列表最后统一保存
            srcRCardLst.add(befRealDy);
            realCard = befRealDy;
        }

        // Runs only for sub rows with no aft_realcard yet. The first row carries the source card's
        // id, so setups and dynamic records are cloned only for the new cards.
        if (aftRealId == 0) {
            for (DynamicObject setupObj : setupObjs) {
                DynamicObject newSetupObj = (DynamicObject)new CloneUtils(true, true).clone(setupObj);
                // Each cloned setup points at the card being built and begins in the asset book's
                // current period found above.
                newSetupObj.set("realcard_id", realCard.getPkValue());
                newSetupObj.set("beginperiod_id", curperiod);
                depreSplitSetupLst.add(newSetupObj);
            }
            for (DynamicObject dynCard : dynCards) {
                // The date is read from the source record and set again on the clone. The clone is
                // re-pointed at this card and records the split bill as the changing bill.
                Date date = dynCard.getDate("date");
                dynCard = (DynamicObject)new CloneUtils(true, true).clone(dynCard);
                dynCard.set("realcard_id", realCard.getPkValue());
                dynCard.set("entityname", "fa_assetsplitbill");
                dynCard.set("changebillid", billId);
                dynCard.set("date", date);
                depreDynamicLst.add(dynCard);
            }
        }
    }

    /**
     * 生成财务卡片单据的DynamicObject
     *
     * @param newId 子单据编号，0表示原卡片，>0表示新卡片
     * @param aftRowDy 子单据数据包
     * @param befRowDy 主单据数据包
     * @param befFinDy 原始财务卡片数据包
     * @param befRealDy 原始实物卡片数据包
     * @param curDepredAmount 累计折旧
     * @param period 期间
     */
    private void getSpiltFinDy(Map<String, List<DynamicObject>> result, FaCopyFinCardService copycard, long newId,
                               DynamicObject aftRowDy, DynamicObject befRowDy, DynamicObject befFinDy,
                               DynamicObject befRealDy, DynamicObject splitRealDy, BigDecimal curDepredAmount, DynamicObject period) {
        // 取出数据收集容器
        List<DynamicObject> newFCardLst = result.get("newFCardLst");
        // New and edited financial cards only go into these lists; doFaOp saves them.
        List<DynamicObject> srcFCardLst = result.get("srcFCardLst");

        long befRealId = befRowDy.getLong("realcard_id");//拆分前实物卡片真实id
        long aftRealId = aftRowDy.getLong("aft_realcard_id");//拆分后的实物卡片id
        BigDecimal originalval = aftRowDy.getBigDecimal("aft_originalval");
        BigDecimal accumdepre = aftRowDy.getBigDecimal("aft_accumdepre");
        BigDecimal addupyeardepre = aftRowDy.getBigDecimal("aft_addupyeardepre");
        BigDecimal decval = aftRowDy.getBigDecimal("aft_decval");
        BigDecimal preresidualval = aftRowDy.getBigDecimal("aft_preresidualval");
        BigDecimal networth = aftRowDy.getBigDecimal("aft_networth");
        BigDecimal netamount = aftRowDy.getBigDecimal("aft_netamount");
        BigDecimal originalamount = aftRowDy.getBigDecimal("aft_originalamount");
        BigDecimal incometax = aftRowDy.getBigDecimal("aft_incometax");
        BigDecimal monthorigvalchg = aftRowDy.getBigDecimal("aft_monthorigvalchg");
        BigDecimal yearorigvalchg = aftRowDy.getBigDecimal("aft_yearorigvalchg");
        BigDecimal monthdeprechg = aftRowDy.getBigDecimal("aft_monthdeprechg");

        DynamicObject finCard;
        // A positive newId clones the split row's financial card for the real card at the same
        // index. Zero edits the row's own financial card.
        if (newId > 0) {// 新卡数据生成
            DynamicObject newFinCard = copycard.clone(befFinDy);//使用克隆生成新财务卡片
            // 恢复财务卡片的系统初始字段
            FaCardInitFieldUtil.restoreInitFields(newFinCard);
            newFinCard.set("id", newId);//设置id
            newFinCard.set("realcard_id", splitRealDy.getPkValue());

            newFinCard.set("monthdepre", BigDecimal.ZERO);
            newFinCard.set("accumdepre", accumdepre);
            newFinCard.set("addupyeardepre", addupyeardepre);
            // New financial cards get this endperiod and the current period as bizperiod.
            // getSpiltRealDy uses the same endperiod value to find a card's financial card.
            newFinCard.set("endperiod", 99999999999L);
            newFinCard.set("bizperiod", period);
            newFinCard.set("billstatus", BillStatus.C);
            newFinCard.set("realcard", splitRealDy);
            // The cloned link rows are dropped and replaced with a single row. That row points at
            // the new real card in the fa_card_real table, using REAL_CARD_TABLE_ID with both
            // sbillid and sid set to the real card's id.
            DynamicObjectCollection billHeads = newFinCard.getDynamicObjectCollection("billhead_lk");
            billHeads.clear();
            DynamicObject billHead = new DynamicObject(billHeadType);
            billHead.set("billhead_lk_stableid", REAL_CARD_TABLE_ID);
            billHead.set("billhead_lk_sbillid", splitRealDy.getPkValue());
            billHead.set("billhead_lk_sid", splitRealDy.getPkValue());
            billHead.set("seq", 1);
            billHeads.add(billHead);
            // 加入列表最后统一保存
            newFCardLst.add(newFinCard);
            // 衍生卡片 生成新的财务卡片
            finCard = newFinCard;
        } else {
            // 原卡数据修改。校验检查
            if (befRealId != aftRealId) {
                // Same check as in getSpiltRealDy: the first sub row must refer to the split row's
                // own real card.
                throw new KDBizException(
                    ResManager.loadKDString("拆分数据异常，请检查！", "FaSplitCardBillAuditOp_0", "fi-fa-opplugin", new Object[0]));
            }

            // The original card keeps its identity but takes the first sub row's accumulated and
            // year-to-date depreciation, and its monthdepre is reset to zero.
            befFinDy.set("monthdepre", BigDecimal.ZERO);
            befFinDy.set("accumdepre", accumdepre);
            befFinDy.set("addupyeardepre", addupyeardepre);

            // 加入列表最后统一保存
            srcFCardLst.add(befFinDy);
            // 原卡
            finCard = befFinDy;
        }
        // From here on, the edited original and each new card both take the sub row's values.
        finCard.set("originalval", originalval);//原值
        finCard.set("decval", decval);
        finCard.set("preresidualval", preresidualval);
        finCard.set("networth", networth);//净值
        finCard.set("netamount", netamount);//净额
        finCard.set("originalamount", originalamount);//原值
        finCard.set("incometax", incometax);
        finCard.set("monthorigvalchg", monthorigvalchg);
        finCard.set("yearorigvalchg", yearorigvalchg);
        finCard.set("monthdeprechg", monthdeprechg);
        // Every card from the same split row, original or new, gets the same curDepredAmount
        // computed in splitCard. addidepreamount is reset to zero and isneeddepre is set to "1".
        finCard.set("depredamount", curDepredAmount);
        finCard.set("addidepreamount", BigDecimal.ZERO);
        finCard.set("isneeddepre", "1");

        // Writes the financial card id onto the sub row. For new cards it also writes the new real
        // card id, which doFaOp later uses to match sub rows to the saved real cards.
        aftRowDy.set("aft_fincard_id", finCard.getPkValue());
        if (newId > 0) {
            aftRowDy.set("aft_realcard_id", splitRealDy.getPkValue());
        }
        //如果实物卡片是复合卡片 则在主动同步下财务分录
        if (splitRealDy.getBoolean("mergedcard")) {
            // For a merged real card, its finentry is replaced by a single row that references
            // this financial card.
            DynamicObjectCollection finEntries = splitRealDy.getDynamicObjectCollection("finentry");
            finEntries.clear();
            DynamicObject finRow = finEntries.addNew();
            finRow.set("fincard", finCard);
        }
    }

    /**
     * 复制原始卡片的DynamicObjectCollection
     *
     * @param befRowDy 主单据数据包
     * @param befRealDy 原始实物卡片数据包
     * @param befFinDy 原始财务卡片数据包
     * @param curPeriod 当前期间
     */
    private void copyBefRowCard(DynamicObject befRowDy, DynamicObject befRealDy, DynamicObject befFinDy,
                                long curPeriod, Map<Object, Object> realCardIdMap) {
        // Without a real card nothing is copied, and the row's bef_fincard_id and
        // bef_bakrealcard_id keep their loaded values.
        if (befRealDy == null) {
            return;
        }
        // 准备卡片参数
        Object[] realPKs = new Object[] {befRealDy.getPkValue()};
        // 折旧用途从原财务卡片中取
        long depreuseId = befFinDy.getLong("depreuse_id");
        // 准备单据参数
        Map<Long, Map<Long, Long>> finCardIdMap =
            FaFinCardDaoFactory.getInstance().copyFinCards(curPeriod, depreuseId, realPKs, null, null, realCardIdMap);
        // Stores the first id value in realCardIdMap, which doFaOp filled from a single copyCards
        // call, as the row's bef_bakrealcard_id.
        befRowDy.set("bef_bakrealcard_id", realCardIdMap.values().toArray()[0]);
        // realPKs holds one key. The row's bef_fincard_id becomes the id that copyFinCards
        // returned for that card and the financial card's depreciation use.
        for (Object realPK : realPKs) {
            Map<Long, Long> map = finCardIdMap.get(realPK);
            // 找到对应的财务卡片
            Long fincardId = map.get(depreuseId);
            befRowDy.set("bef_fincard_id", fincardId);
        }
    }
}
