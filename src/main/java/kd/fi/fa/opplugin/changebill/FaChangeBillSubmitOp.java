/*
 * Validates and prepares fixed-asset change bills on submit, building on the save operation it
 * extends. onAddValidators registers three validators. The inline one works in two passes: it
 * first rejects bills with no real change, then checks each field-entry row against periods, card
 * status, dates, clearing and merge history. Rows that change the asset category are gathered into
 * changeBillPojoLst and checked against each book's depreciation policies.
 * beginOperationTransaction then fixes master ids, adds missing finance entries for multi-book
 * orgs, updates card business status and sets each bill's voucher flag.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @Description 变更单提交插件
 */
public class FaChangeBillSubmitOp extends FaChangeBillSaveOp {
    private static Log log = LogFactory.getLog(FaChangeBillSubmitOp.class);
    /**
     * Filled by the inline validator with one ChangeBillPOJO per bill in the batch; the last loop
     * of that validator reads it back to run the asset-category policy checks, so entries are
     * added before they are validated.
     */
    private final List<ChangeBillPOJO> changeBillPojoLst = new ArrayList<>();

    /**
     * @Description 允许影响折旧值的变更项
     */
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval", "preresidualval", "realaccountdate", "usestatus"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
        fields.add(Fa.dot("realentry", "finentry", "seq"));
        fields.add(Fa.dot("fieldentry", "fincard1", "addidepreamount"));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Validators are added in a fixed order: the submit validator, the inline validator below,
        // then the comparison-field validator.
        super.onAddValidators(e);
        e.addValidator(new FaChangeBillSubmitValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Bills that are audited, have no change rows or only unchanged rows skip the
                // detailed checks after the first loop; the other bills of the batch are still
                // checked.
                Set<ExtendedDataEntity> skippedBills = new HashSet<>(dataEntities.length);
                // One org id is added per bill, so the list may hold duplicates; it is only used
                // in "in" filters and as the key source for per-org maps.
                List<Long> orgIds = new ArrayList<>(dataEntities.length);
                //校验非空
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject org = bill.getDynamicObject("org");
                    orgIds.add(org.getLong("id"));
                    String billStatus = bill.getString("billstatus");
                    if ("C".equals(billStatus)) {
                        skippedBills.add(dataEntity);
                        continue;
                    }
                    // Groups the bill's field entries by real card id; an empty map means the bill
                    // has no field entries at all.
                    Map<Long, List<DynamicObject>> changeMap = getCardChangeMap(bill);
                    if (changeMap.size() == 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("没有变更信息。", "FaChangeBillSubmitOp_0", "fi-fa-opplugin"));
                        skippedBills.add(dataEntity);
                    }
                    List<String> errCard = new ArrayList<>();
                    for (Map.Entry<Long, List<DynamicObject>> kv : changeMap.entrySet()) {
                        // checkChangeStatus returns the card number only when every row of that
                        // card has an empty after-value or an unchanged value. Otherwise it
                        // returns an empty string.
                        String cardInfo = checkChangeStatus(kv.getValue());
                        if (!cardInfo.isEmpty()) {
                            errCard.add(cardInfo);
                            skippedBills.add(dataEntity);
                        }
                    }
                    if (errCard.size() > 0) {
                        addErrorMessage(dataEntity, String.format("%s:%s",
                                ResManager.loadKDString("变更前后的值没有变化", "FaChangeBillSubmitOp_1", "fi-fa-opplugin"), String.join(",", errCard)));
                    }
                }
                //组织id -> 各账簿最早期间起始日中的最晚日期
                Map<Long, Date> orgToCompareDate = getCompareDate(orgIds);
                Set<Long> assetCateIds = new HashSet<>(16);
                //查询生成凭证、不可变更且已启用的变更项目
                String selectFields = Fa.comma("topic", "number");
                // Selects change items that generate vouchers, cannot be changed and are enabled.
                // Keys are built as "topic.number", which matches the format of the fieldentry
                // "field" value compared at the new-card check.
                QFilter[] changeItemFilters = {
                        new QFilter("isgenvoucher", "=", Boolean.TRUE),
                        new QFilter("ischange", "=", Boolean.FALSE),
                        new QFilter("enable", "=", Boolean.TRUE)
                };
                DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item", selectFields, changeItemFilters);
                Set<String> notAllowedChangeItems = changeItems.stream().map((v) -> Fa.dot(v.getString("topic"), v.getString("number"))).collect(Collectors.toSet());
                //组织id -> 主账簿的折旧用途
                Map<Long, Long> mainBookDepreUseMap = queryDepreUseOfMainBook(orgIds);
                // The message templates are loaded once before the per-bill loop and filled with
                // the row name, card number or date by String.format.
                String kdErrorStr2 = ResManager.loadKDString("%s：实物卡片的启用日期不能变更到财务入账日期之后。", "FaChangeBillSubmitOp_2", "fi-fa-opplugin");
                String kdErrorStr3 = ResManager.loadKDString("当期新增的卡片（%1$s）不能做参与记账的变更，如确需变更，请先设置可变更项目。", "FaChangeBillSubmitOp_3", "fi-fa-opplugin");
                String kdErrorStr4 = ResManager.loadKDString("%s：业务日期不能为空", "FaChangeBillSubmitOp_4", "fi-fa-opplugin");
                String kdErrorStr5 = ResManager.loadKDString("%1$s：根据业务日期(%2$s)找不到期间", "FaChangeBillSubmitOp_5", "fi-fa-opplugin");
                String kdErrorStr6 = ResManager.loadKDString("%s：本期已维护工作量，不能变更为不参与计提的使用状态。", "FaChangeBillSubmitOp_6", "fi-fa-opplugin");
                String kdErrorStr7 = ResManager.loadKDString("%s：业务日期不能大于记账日期", "FaChangeBillSubmitOp_7", "fi-fa-opplugin");
                String kdErrorStr8 = ResManager.loadKDString("%1$s：业务日期不能小于实物启用日期(%2$s)", "FaChangeBillSubmitOp_8", "fi-fa-opplugin");
                String kdErrorStr9 = ResManager.loadKDString("%1$s：业务日期不能大于下期期间结束日期(%2$s)", "FaChangeBillSubmitOp_9", "fi-fa-opplugin");
                //未来适用
                String kdErrorStr10 = ResManager.loadKDString("%1$s：根据业务日期(%2$s)找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据", "FaChangeBillSubmitOp_10", "fi-fa-opplugin");
                //追溯调整
                String kdErrorStr11 = ResManager.loadKDString("%1$s：根据启用日期(%2$s)找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据", "FaChangeBillSubmitOp_11", "fi-fa-opplugin");
                ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更", "FaChangeBillSubmitOp_12", "fi-fa-opplugin");
                String kdErrorStr15 = ResManager.loadKDString("%1$s：业务日期不能小于财务入账日期(%2$s)", "FaChangeBillSubmitOp_15", "fi-fa-opplugin");
                String kdErrorStr16 = ResManager.loadKDString("%1$s：使用状态[%2$s]不是明细数据", "FaChangeBillSubmitOp_16", "fi-fa-opplugin");
                String kdErrorStr17 = ResManager.loadKDString("实物卡片[%s]不是就绪状态", "FaChangeBillSubmitOp_17", "fi-fa-opplugin");
                String kdErrorStr20 = ResManager.loadKDString("%s：资产数量不能变更为0", "FaChangeBillSubmitOp_20", "fi-fa-opplugin");
                String kdErrorStr24 = ResManager.loadKDString("%s：存在卡片已使用未来适用，不可以进行追溯调整。", "FaChangeBillSubmitOp_24", "fi-fa-opplugin");
                String kdErrorStr25 = ResManager.loadKDString("%s：存在工作量法与非工作量法相互转换。", "FaChangeBillSubmitOp_25", "fi-fa-opplugin");
                String kdErrorStr26 = ResManager.loadKDString("%s：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。", "FaChangeBillSubmitOp_26", "fi-fa-opplugin");
                String kdErrorStr27 = ResManager.loadKDString("%s：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillSubmitOp_27", "fi-fa-opplugin");
                String mainRowName = ResManager.loadKDString("主账簿分录第%s行", "FaChangeBillSubmitOp_21", "fi-fa-opplugin");
                String assistRowName = ResManager.loadKDString("辅账簿分录第%s行", "FaChangeBillSubmitOp_22", "fi-fa-opplugin");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (skippedBills.contains(dataEntity)) {
                        continue;
                    }
                    DynamicObject bill = dataEntity.getDataEntity();
                    //当期新增的实物卡片
                    Set<Object> newRealCardId = new HashSet<>();
                    Date changeDate = bill.getDate("changedate");
                    DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
                    //用于期间对象的查询
                    Set<Long> periods = new HashSet<>();
                    // Gathers the period ids of the first finance entry of every real entry, so
                    // that all periods can be loaded with one query.
                    for (DynamicObject realEntry : realEntries) {
                        DynamicObject finEntry = realEntry.getDynamicObjectCollection("finentry").get(0);
                        DynamicObject curPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
                        //财务卡片无期间时跳过
                        if (curPeriod == null) {
                            continue;
                        }
                        periods.add(curPeriod.getLong("id"));
                    }
                    // Loads all needed periods with a single "in" query and indexes them by id for
                    // the lookup in the next loop.
                    DynamicObject[] lastPeriods = FaBaseDaoFactory.getInstance("bd_period").query(new QFilter[]{new QFilter("id", "in", periods)});
                    Map<Long, DynamicObject> periodMap = new HashMap<>(lastPeriods.length);
                    for (DynamicObject dy : lastPeriods) {
                        periodMap.put(dy.getLong("id"), dy);
                    }
                    // A card is marked new when changeDate lies within its period, both ends
                    // included. Example: for a period from Mar 1 to Mar 31, a changedate of Mar 15
                    // adds the card, while Apr 2 skips it.
                    for (DynamicObject realEntry : realEntries) {
                        DynamicObject finEntry = realEntry.getDynamicObjectCollection("finentry").get(0);
                        DynamicObject finPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
                        if (finPeriod == null) {
                            continue;
                        }
                        Long curPeriodId = finPeriod.getLong("id");
                        DynamicObject curPeriod = periodMap.get(curPeriodId);
                        // The period dates are wrapped in Timestamp so that before/after compare
                        // them against changeDate at the same precision.
                        Timestamp startDate = new Timestamp(curPeriod.getDate("begindate").getTime());
                        Timestamp endDate = new Timestamp(curPeriod.getDate("enddate").getTime());
                        if (changeDate.before(startDate) || changeDate.after(endDate)) {
                            continue;
                        } else {
                            newRealCardId.add(realEntry.get("realcard_id"));
                        }
                    }
                    DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
                    //各折旧用途对应的下一期间
                    long orgId = (long) bill.get("org_id");
                    // For each depreuse id, the period after the book's current period. A depreuse
                    // with no book or no following period gives null here.
                    Map<Long, DynamicObject> nextPeriods = getNextPeriodAssbookByOrg(orgId);
                    //查出期间类型
                    DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "periodtype", "depreuse"),
                            new QFilter("org", "=", orgId).toArray());
                    // Keyed by depreuse, so each depreuse may appear on only one book of the org;
                    // a duplicate would make toMap throw.
                    Map<Object, Object> depreUse_PeriodType = books.stream().collect(Collectors.toMap(v -> v.get("depreuse"), v -> v.get("periodtype")));
                    //用于查询初始动态表的数据
                    Map<Long, Set<Long>> realCardMap = new HashMap<>(fieldEntries.size());
                    for (DynamicObject fieldEntry : fieldEntries) {
                        boolean isAdjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                        if (isAdjustdepre) {
                            long depreuseId = fieldEntry.getLong("depreuse1_id");
                            Set<Long> ids = realCardMap.get(depreuseId);
                            if (ids == null) {
                                ids = new HashSet<>(10);
                                realCardMap.put(depreuseId, ids);
                            }
                            ids.add(fieldEntry.getDynamicObject("realcard1").getLong("masterid"));
                        }
                    }
                    Map<Long, Set<Long>> initDynCardMap = new HashMap<>(fieldEntries.size());
                    for (Map.Entry<Long, Set<Long>> entry : realCardMap.entrySet()) {
                        // Runs one query per depreuse. It finds which of those cards already have
                        // a finance-card row in fa_card_dynamic and records them in
                        // initDynCardMap. The try-with-resources closes each DataSet.
                        try (DataSet ds = QueryServiceHelper.queryDataSet("", "fa_card_dynamic",
                                "realcard.id realcard, depreuse.id depreuse",
                                new QFilter[]{
                                        new QFilter("entityname", "=", "fa_card_fin"),
                                        new QFilter("depreuse", "=", entry.getKey()),
                                        new QFilter("realcard", "in", entry.getValue())
                                }, null)) {
                            while (ds.hasNext()) {
                                Row row = ds.next();
                                Set<Long> ids = initDynCardMap.get(row.getLong("depreuse"));
                                if (ids == null) {
                                    ids = new HashSet<>(10);
                                    initDynCardMap.put(row.getLong("depreuse"), ids);
                                }
                                ids.add(row.getLong("realcard"));
                            }
                        }
                    }
                    //key是实物卡片id,value是对应的业务日期
                    Map<Object, Date> realIdDateMap = new HashMap<>();
                    //为后续适用单据合并而做准备
                    Map<String, Map<String/** card number/** biz date*/, Object>> depUseIdRCardMasterIdInfoMap = new HashMap<>(16);
                    // Holds "depreuseId_masterId" keys, so the date-range checks below run only
                    // for the first future-apply row of each card and book pair.
                    Set<String> dupCard = new HashSet<>();
                    Long mainBookDepreUseId = mainBookDepreUseMap.get(orgId);
                    // These counters number the cards for error messages, separately for the main
                    // book and for the other books. A number rises only when the card (or the
                    // book, for the other books) differs from the previous row. Example: main-book
                    // rows for cards A, A, B get row numbers 1, 1, 2.
                    long mainCardId = 0;
                    int mainSeq = 0;
                    long otherCardId = 0;
                    long otherDepreUseId = 0L;
                    int otherSeq = 0;
                    List<Long> sourceMasterIdList = getMasterIdList(fieldEntries);
                    Map<Long, List<Long>> dynamicMap = FaChangeBillUtil.getDynamicMapList(sourceMasterIdList);
                    Set<String> errorMsgSet = new HashSet<>(16);
                    for (DynamicObject fieldEntry : fieldEntries) {
                        String field = fieldEntry.getString("field");
                        // field has the form "entityName.propertyName"; split[0] is the card
                        // entity and split[1] the property compared below.
                        String[] split = field.split("\\.");
                        String cardType = split[0];
                        String propName = split[1];
                        long rCardId = fieldEntry.getLong("realcard1_id");
                        long depreuseId = fieldEntry.getLong("depreuse1_id");
                        // 记录当前账簿是否是主账簿
                        boolean isMain = (depreuseId == mainBookDepreUseId);
                        String rowName;
                        if (isMain) {
                            if (rCardId != mainCardId) {
                                // 主账簿引用的不是同一张卡片
                                mainCardId = rCardId;
                                mainSeq++;
                            }
                        } else {
                            if ((rCardId != otherCardId) || (depreuseId != otherDepreUseId)) {
                                // 辅账簿，引用的不是同一张卡片或不是同一辅账簿
                                otherCardId = rCardId;
                                otherDepreUseId = depreuseId;
                                otherSeq++;
                            }
                        }
                        rowName = isMain ? String.format(mainRowName, mainSeq) : String.format(assistRowName, otherSeq);
                        Date finDate = fieldEntry.getDynamicObject("fincard1").getDate("finaccountdate");
                        //启用日期不能变更到财务入账日期之后
                        if ("realaccountdate".equalsIgnoreCase(propName)) {
                            // The after-value is parsed as yyyy-MM-dd and must not be later than
                            // the finance card's finaccountdate. A parse failure is rethrown
                            // unchecked and aborts validation.
                            String dateStr = fieldEntry.getString("aftervalue");
                            try {
                                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                                Date afterDate = f.parse(dateStr);
                                if (afterDate.compareTo(finDate) > 0) {
                                    errorMsgSet.add(String.format(kdErrorStr2, rowName));
                                }
                            } catch (ParseException e1) {
                                throw new RuntimeException(e1);
                            }
                        }
                        //校验资产数量
                        if ("assetamount".equalsIgnoreCase(propName)) {
                            String assetAmountStr = fieldEntry.getString("aftervalue");
                            // The asset quantity is parsed as a double, so zero or any negative
                            // value is reported.
                            double assetAmount = Double.parseDouble(assetAmountStr);
                            if (0.0 >= assetAmount) {
                                errorMsgSet.add(String.format(kdErrorStr20, rowName));
                            }
                        }
                        // Both the old and the new category ids are collected, because the policy
                        // check later needs both records loaded from fa_assetcategory.
                        if ("fa_card_real".equalsIgnoreCase(cardType) && propName.equalsIgnoreCase("assetcat")) {
                            assetCateIds.add((Long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue")));
                            assetCateIds.add((Long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("aftervalue")));
                        }
                        DynamicObject realCardObj = fieldEntry.getDynamicObject("realcard1");
                        // A card added in the current period may not change a voucher-generating,
                        // non-changeable item. The row is reported and skipped.
                        if (newRealCardId.contains(rCardId) && notAllowedChangeItems.contains(field)) {
                            errorMsgSet.add(String.format(kdErrorStr3, realCardObj.getString("number")));
                            continue;
                        }
                        DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                        Date realAccountDate = realCardObj.getDate("realaccountdate");
                        Date bizDate = fieldEntry.getDate("bizdate1");
                        boolean isadjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                        DynamicObject nextPeriod = nextPeriods.get(depreuseId);
                        // Every later check depends on the business date, so a row without one is
                        // reported and skipped.
                        if (bizDate == null) {
                            errorMsgSet.add(String.format(kdErrorStr4, rowName));
                            continue;
                        }
                        // 校验卡片状态
                        String bizstatus = realCardObj.getString("bizstatus");
                        // Only cards in READY or CHG status may be changed. Any other status
                        // reports the card number and skips the row.
                        if (!(bizstatus.equals(BizStatusEnum.READY.name()) || bizstatus.equals(BizStatusEnum.CHG.name()))) {
                            errorMsgSet.add(String.format(kdErrorStr17, realCardObj.getString("number")));
                            continue;
                        }
                        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                        String depreMethodType;
                        // Without a depreciation method the type is an empty string, so the
                        // type-"5" check below never matches.
                        if (depreMethod == null) {
                            depreMethodType = "";
                        } else {
                            depreMethod = BusinessDataServiceHelper.loadSingleFromCache(depreMethod.getPkValue(), "fa_depremethod", "type");
                            depreMethodType = depreMethod.getString("type");
                        }
                        //变更后的使用状态须为明细数据
                        if ("usestatus".equals(propName)) {
                            // For usestatus the after-value holds the use-status id. It is loaded
                            // from cache and must be a leaf node (isleaf).
                            String useStatusId = fieldEntry.getString("aftervalue");
                            if (StringUtils.isNotEmpty(useStatusId)) {
                                DynamicObject useStatus = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(useStatusId), "fa_usestatus", Fa.join(",", "number", "isleaf"));
                                if (!useStatus.getBoolean("isleaf")) {
                                    errorMsgSet.add(String.format(kdErrorStr16, rowName, useStatus.getString("number")));
                                }
                            }
                        }
                        //工作量本期已维护，使用状态不能变更为不参加计提的值
                        if ("usestatus".equals(propName) && "5".equals(depreMethodType)) {
                            Long periodTypeId = (Long) depreUse_PeriodType.get(depreuseId);
                            DynamicObject period = PeriodUtil.getPeriodByDate(bizDate, "id", periodTypeId);
                            if (period == null) {
                                errorMsgSet.add(String.format(kdErrorStr5, rowName, Fa.getDF().format(bizDate)));
                                continue;
                            }
                            QFilter[] filters = {
                                    new QFilter("org", "=", orgId),
                                    new QFilter("depreuse", "=", depreuseId),
                                    new QFilter("period", "=", period.getLong("id")),
                                    new QFilter("realcard", "=", realCardObj.getLong("masterid"))
                            };
                            boolean exists = QueryServiceHelper.exists("fa_workload", filters);
                            if (exists) {
                                errorMsgSet.add(String.format(kdErrorStr6, rowName));
                                continue;
                            }
                        }
                        //影响折旧的变更项目校验业务日期
                        if (ChangeBillStrategy.getDepreFieldSet().contains(field)) {
                            String dupKey = depreuseId + "_" + realCardObj.getLong("masterid");
                            if (isadjustdepre) {
                                // When the book has no next period, the business date must not be
                                // after the bill's changedate.
                                if (nextPeriod == null && bizDate.compareTo(changeDate) > 0) {
                                    errorMsgSet.add(String.format(kdErrorStr7, rowName));
                                    continue;
                                }
                                // HashSet.add returns false on repeats, so these checks run once
                                // per book and card.
                                if (dupCard.add(dupKey)) {
                                    Date parseFinDate = DateUtil.getCurrentDayStart(finDate);
                                    Date nextEndDate = nextPeriod == null ? null : nextPeriod.getDate("enddate");
                                    // Cards that already have an initial finance-card dynamic row
                                    // for this book may not use a business date earlier than the
                                    // start of their finance entry date.
                                    if ((initDynCardMap.get(depreuseId) != null
                                            && initDynCardMap.get(depreuseId).contains(realCardObj.getLong("masterid")))
                                            && parseFinDate != null && bizDate.compareTo(parseFinDate) < 0) {
                                        errorMsgSet.add(String.format(kdErrorStr15, rowName, Fa.getDF().format(finDate)));
                                        continue;
                                    }
                                    // 业务日期不能小于实物启用日期
                                    if (bizDate.compareTo(realAccountDate) < 0) {
                                        String realAccountDateStr = DateUtil.getShortDate().format(realAccountDate);
                                        errorMsgSet.add(String.format(kdErrorStr8, rowName, realAccountDateStr));
                                        continue;
                                    }
                                    // 业务日期不能大于下期期间结束日期
                                    if (nextEndDate != null && bizDate.compareTo(nextEndDate) > 0) {
                                        String nextEndDateStr = DateUtil.getShortDate().format(nextEndDate);
                                        errorMsgSet.add(String.format(kdErrorStr9, rowName, nextEndDateStr));
                                        continue;
                                    }
                                }
                                //业务日期在期间内
                                boolean exists = QueryServiceHelper.exists("bd_period", new QFilter[]{
                                        new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                        new QFilter("begindate", "<=", bizDate),
                                        new QFilter("enddate", ">=", bizDate),
                                });
                                if (!exists) {
                                    errorMsgSet.add(String.format(kdErrorStr10, rowName, Fa.getDF().format(bizDate)));
                                }
                            } else {
                                // A retrospective adjustment starts from the card's
                                // realaccountdate, or from the new value when realaccountdate
                                // itself is the changed field. That date must lie in a period of
                                // the book's period type.
                                Date traceDate = realAccountDate;
                                if ("realaccountdate".equalsIgnoreCase(propName)) {
                                    try {
                                        traceDate = Fa.getDF().parse(fieldEntry.getString("aftervalue"));
                                    } catch (ParseException e1) {
                                        throw new RuntimeException(e1);
                                    }
                                }
                                boolean exists = QueryServiceHelper.exists("bd_period", new QFilter[]{
                                        new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                        new QFilter("begindate", "<=", traceDate),
                                        new QFilter("enddate", ">=", traceDate),
                                });
                                if (!exists) {
                                    errorMsgSet.add(String.format(kdErrorStr11, rowName, Fa.getDF().format(traceDate)));
                                }
                            }
                            Date date;
                            // Picks the effective date of this row: bizDate for future-apply rows
                            // and the start date for retrospective rows. It also records the first
                            // future-apply date per book and card for the merge check.
                            if (isadjustdepre) {
                                date = bizDate;
                                String futureKey = depreuseId + "_" + realCardObj.getLong("masterid");
                                if (!depUseIdRCardMasterIdInfoMap.containsKey(futureKey)) {
                                    Map<String, Object> valueMap = new HashMap<>(2);
                                    valueMap.put("number", realCardObj.getString("number"));
                                    valueMap.put("bizdate1", date);
                                    depUseIdRCardMasterIdInfoMap.put(futureKey, valueMap);
                                }
                            } else {
                                //追溯调整取启用日期（变更启用日期时取变更后的值）
                                if ("realaccountdate".equalsIgnoreCase(propName)) {
                                    String dateStr = fieldEntry.getString("aftervalue");
                                    try {
                                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                                        date = f.parse(dateStr);
                                    } catch (ParseException e1) {
                                        throw new RuntimeException(e1);
                                    }
                                } else {
                                    date = realAccountDate;
                                }
                            }
                            //多个辅账簿对应同一个实物卡片，取最小值
                            if (!realIdDateMap.containsKey(rCardId) || date.compareTo(realIdDateMap.get(rCardId)) < 0) {
                                realIdDateMap.put(rCardId, date);
                            }
                        }
                        // 已使用未来适用的卡片不能追溯调整
                        long masterId = fieldEntry.getDynamicObject("realcard1").getLong("masterid");
                        boolean canAdjust = FaChangeBillUtil.canAdjustDepre(propName);
                        // True when the card master has a dynamic record for this depreuse in the
                        // map from FaChangeBillUtil. A retrospective change of an adjustable item
                        // is then rejected, and break ends the scan of this bill's remaining rows.
                        boolean isDynamic = cardIsDynamic(masterId, depreuseId, dynamicMap);
                        if (isDynamic && !isadjustdepre && canAdjust) {
                            errorMsgSet.add(String.format(kdErrorStr24, rowName));
                            break;
                        }
                        // The before- and after-values hold depreciation method ids. Switching
                        // into or out of a workload-type method is rejected, and the scan of this
                        // bill stops.
                        if (propName.equals("depremethod")) {
                            // 折旧方法变更前的方法
                            Long befDepre = fieldEntry.getLong("beforevalue");
                            // 变更后的方法
                            Long afterDepre = fieldEntry.getLong("aftervalue");
                            // 获取工作量法Id缓存
                            Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                            if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre)) {
                                errorMsgSet.add(String.format(kdErrorStr25, rowName));
                                break;
                            }
                        }
                        // The remaining checks apply only to rows that change realaccountdate.
                        if (!"realaccountdate".equals(propName)) {
                            continue;
                        }
                        Date compareDate = orgToCompareDate.get(orgId);
                        Date afterAccountDate = new Date();
                        String afterDateStr = fieldEntry.getString("aftervalue");
                        try {
                            SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
                            afterAccountDate = datePattern.parse(afterDateStr);
                        } catch (ParseException ignored) {

                        }
                        // The new start date may not be earlier than the org's compare date from
                        // getCompareDate. An empty after-value skips this check.
                        if (afterAccountDate.before(compareDate) && StringUtils.isNotEmpty(afterDateStr)) {
                            errorMsgSet.add(String.format(kdErrorStr26, rowName));
                            break;
                        }
                        // 变更后日期不能晚于变更单记账日期
                        if (changeDate.compareTo(afterAccountDate) < 0 && StringUtils.isNotEmpty(afterDateStr)) {
                            errorMsgSet.add(String.format(kdErrorStr27, rowName));
                            break;
                        }
                    }
                    // 做过清理业务的卡片校验
                    checkAboutClearBiz(dataEntity, realIdDateMap);
                    // 做过合并业务的卡片校验未来适用的业务日期
                    checkAboutMergeBill4Future(dataEntity, depUseIdRCardMasterIdInfoMap);
                    // The errors are gathered in a HashSet, so duplicates collapse and the order
                    // of the joined message is not fixed.
                    if (errorMsgSet.size() > 0) {
                        addErrorMessage(dataEntity, String.join(";", errorMsgSet));
                    }
                }
                // If no bill changed an asset category, the policy check is skipped.
                if (assetCateIds.isEmpty()) {
                    return;
                }
                // Loads every book of every org in the batch, together with its depreciation
                // system, so one policy query covers them all.
                DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "org", "depreuse.id", "depreuse.name", "depresystem.id", "depresystem.name"),
                        new QFilter("org", "in", orgIds).toArray());
                Object[] depreSystemIdArr = books.stream().map(v -> v.get("depresystem.id")).toArray();
                Map<Object, List<Tuple<String, DynamicObject>>> depreSystemId_assetPolicyInfo = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIdArr);
                // Each org maps to one AssetPolicyEntry per book, holding that book's policy info
                // and its display names.
                Map<Object, List<AssetPolicyEntry>> orgId_assetPolicyEntries = new HashMap<>();
                for (DynamicObject book : books) {
                    Object orgId = book.get("org");
                    if (!orgId_assetPolicyEntries.containsKey(orgId)) {
                        orgId_assetPolicyEntries.put(orgId, new ArrayList<>());
                    }
                    List<AssetPolicyEntry> assetPolicyEntryLst = orgId_assetPolicyEntries.get(orgId);
                    List<Tuple<String, DynamicObject>> assetPolicyInfo = depreSystemId_assetPolicyInfo.get(book.get("depresystem.id"));
                    AssetPolicyEntry assetPolicyEntry = new AssetPolicyEntry();
                    assetPolicyEntry.assetPolicyInfo = assetPolicyInfo;
                    assetPolicyEntry.depreSystemName = book.getString("depresystem.name");
                    assetPolicyEntry.depreuseName = book.getString("depreuse.name");
                    assetPolicyEntryLst.add(assetPolicyEntry);
                }
                DynamicObject[] assetCates = BusinessDataServiceHelper.load("fa_assetcategory", "id,name,longnumber",
                        new QFilter("id", "in", assetCateIds).toArray());
                // Indexes the loaded categories by id. The ids come from assetCateIds, which
                // includes both before and after values.
                Map<Long, DynamicObject> assetCateMap = Stream.of(assetCates).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
                //校验资产类别选择的资产类别是否都合理
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (skippedBills.contains(dataEntity)) {
                        continue;
                    }
                    DynamicObject bill = dataEntity.getDataEntity();
                    // One ChangeBillPOJO per bill is added even when it has no category rows; such
                    // an entry produces no messages.
                    ChangeBillPOJO assetCatChange = new ChangeBillPOJO();
                    assetCatChange.dataEntity = dataEntity;
                    assetCatChange.assetPolicyEntries = orgId_assetPolicyEntries.get(bill.get("org_id"));
                    DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
                    for (DynamicObject fieldEntry : fieldEntries) {
                        String field = fieldEntry.getString("field");
                        String[] split = field.split("\\.");
                        if ("fa_card_real".equalsIgnoreCase(split[0]) && split[1].equalsIgnoreCase("assetcat")) {
                            long bfrCatId = (Long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue"));
                            long aftCatId = (Long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("aftervalue"));
                            // Only rows whose new category id is positive are checked.
                            if (aftCatId > 0) {
                                AssetCatChangeEntry assetCatChangeEntry = new AssetCatChangeEntry();
                                assetCatChangeEntry.assetName = fieldEntry.getDynamicObject("realcard1").getString("assetname");
                                assetCatChangeEntry.beforeCate = assetCateMap.get(bfrCatId);
                                assetCatChangeEntry.afterCate = assetCateMap.get(aftCatId);
                                assetCatChange.cateEntries.add(assetCatChangeEntry);
                            }
                        }
                    }
                    changeBillPojoLst.add(assetCatChange);
                }
                for (ChangeBillPOJO assetCatChange : changeBillPojoLst) {
                    // Adds each policy mismatch message to the bill the entry came from.
                    List<String> msgLst = assetCatChange.validate();
                    if (!msgLst.isEmpty()) {
                        for (String msg : msgLst) {
                            addErrorMessage(assetCatChange.dataEntity, msg);
                        }
                    }
                }
            }

            // Checks future-apply rows against merge bills. A card merged before may not use a
            // business date earlier than the first day of its latest merge period.
            private void checkAboutMergeBill4Future(ExtendedDataEntity dataEntity, Map<String, Map<String/* card number*/, Object>> depUseIdRCardMasterIdInfoMap) {
                Set<Long> realCardMasterIds = new HashSet<>(depUseIdRCardMasterIdInfoMap.size());
                for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
                    // The key is "depreuseId_masterId", so index 1 gives the real-card master id
                    // passed to the merge service.
                    String[] splitArray = entry.getKey().split("_");
                    realCardMasterIds.add(Long.valueOf(splitArray[1]));
                }
                IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
                //key为“折旧用途id_实物卡片masterId”，value为最近一次合并的期间
                Map<String, DynamicObject> mergeBills = mergeBillService.findCardLatestMergedPeriod(realCardMasterIds);
                Set<String> nonCompliantCardNumber = new HashSet<>(16);
                for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
                    Map<String, Object> valueMap = entry.getValue();
                    Date bizDate = (Date) valueMap.get("bizdate1");
                    String cardNumber = (String) valueMap.get("number");
                    DynamicObject latestMergedPeriod = mergeBills.get(entry.getKey());
                    if (latestMergedPeriod == null) {
                        // 没有合并
                        continue;
                    }
                    Date mergeBeginDate = latestMergedPeriod.getDate("begindate");
                    // Example: if the latest merge period begins Jun 1, a business date of May 20
                    // reports the card number, while Jun 1 passes.
                    if (bizDate.compareTo(mergeBeginDate) < 0) {
                        nonCompliantCardNumber.add(cardNumber);
                    }
                }
                if (!CollectionUtils.isEmpty(nonCompliantCardNumber)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过合并业务，不能做业务日期在最近一次合并单记账期间第一天之前的未来适用变更。"
                            , "FaChangeBillSubmitOp_28", "fi-fa-opplugin")
                            , nonCompliantCardNumber.stream().collect(Collectors.joining(", "))));
                }
            }

            // Queries clear bills that contain any of the collected real cards. It reports a card
            // when its clear date is on or after the earliest change date recorded for it.
            private void checkAboutClearBiz(ExtendedDataEntity dataEntity, Map<Object, Date> realIdDateMap) {
                String selectFields = Fa.comma("cleardate", Fa.dot("detail_entry", "realcard", "id"), Fa.dot("detail_entry", "realcard", "number"));
                QFilter filter = new QFilter(Fa.dot("detail_entry", "realcard"), "in", realIdDateMap.keySet());
                DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", selectFields, filter.toArray());
                if (!CollectionUtils.isEmpty(clearBills)) {
                    Set<String> invalidRealCardNumbers = new HashSet<>(realIdDateMap.size());
                    for (DynamicObject clearBill : clearBills) {
                        Long realCardId = clearBill.getLong(Fa.dot("detail_entry", "realcard", "id"));
                        Date clearDate = clearBill.getDate("cleardate");
                        Date bizDate = realIdDateMap.get(realCardId);
                        // 业务日期不晚于清理日期的不能变更
                        if (clearDate != null && clearDate.compareTo(bizDate) >= 0) {
                            invalidRealCardNumbers.add(clearBill.getString(Fa.dot("detail_entry", "realcard", "number")));
                        }
                    }
                    if (!CollectionUtils.isEmpty(invalidRealCardNumbers)) {
                        String clearCardNumber = invalidRealCardNumbers.stream().collect(Collectors.joining(", "));
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更", "FaChangeBillSubmitOp_12", "fi-fa-opplugin"), clearCardNumber));
                    }
                }
            }
        });
        e.addValidator(new FaChangeBillSubmitCompFieldValidator());
    }

    /**
     * Returns true only when the master id has a list in dynamicMap and that list contains the
     * given depreuse id. A null or empty map gives false.
     */
    private boolean cardIsDynamic(long masterId, long depreuseId, Map<Long, List<Long>> dynamicMap) {
        if (null == dynamicMap || dynamicMap.isEmpty()) {
            return false;
        }
        List<Long> depreuseIdList = dynamicMap.get(masterId);
        if (CollectionUtils.isEmpty(depreuseIdList)) {
            return false;
        }
        return depreuseIdList.contains(depreuseId);
    }

    private List<Long> getMasterIdList(DynamicObjectCollection fieldEntries) {
        // One master id per field entry, in order; duplicates are kept because the list only feeds
        // the dynamic-map lookup.
        List<Long> resultList = new LinkedList<>();
        if (CollectionUtils.isEmpty(fieldEntries)) {
            return resultList;
        }
        fieldEntries.stream().forEach(t -> resultList
                .add(t.getDynamicObject("realcard1").getLong("masterid")));
        return resultList;
    }

    /**
     * For each org, finds the earliest period start date of each book's period type, then keeps
     * the latest of those dates. Example: book A starts Jan 1 of one year and book B starts Jan 1
     * of the next, so the result is book B's date.
     */
    private Map<Long, Date> getCompareDate(List<Long> orgIds) {
        Map<Long, Date> result = new HashMap<>(orgIds.size());
        // 获取账簿
        Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache(
                "fa_assetbook",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        // 按组织分组账簿
        Map<Long, List<DynamicObject>> orgToAssetBook = new HashMap<>();
        for (DynamicObject assetBook : assetBookMap.values()) {
            // Books are grouped by org id so that each org's dates can be reduced separately.
            Long orgId = assetBook.getDynamicObject("org").getLong("id");
            List<DynamicObject> assetBookList = orgToAssetBook.get(orgId);
            if (assetBookList == null) {
                List<DynamicObject> assetBooks = new ArrayList<>(4);
                assetBooks.add(assetBook);
                orgToAssetBook.put(orgId, assetBooks);
            } else {
                assetBookList.add(assetBook);
            }
        }
        // 各账簿期间类型的最早起始日
        Map<Long, List<Date>> orgToDateList = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, List<DynamicObject>> orgToAssetBookObj : orgToAssetBook.entrySet()) {
            Long orgId = orgToAssetBookObj.getKey();
            List<DynamicObject> assetBooks = orgToAssetBookObj.getValue();
            List<Date> beginDates = new ArrayList<>(assetBooks.size());
            for (DynamicObject assetBook : assetBooks) {
                Date compareDate = null;
                QFilter qPeriodType = new QFilter("periodtype", "=", assetBook.getDynamicObject("periodtype").get("id"));
                Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period", Fa.comma("id", "begindate"), new QFilter[]{qPeriodType});
                // Tracks the minimum begindate among the period type's periods. A period type with
                // no periods adds null to the list.
                for (DynamicObject period : periods.values()) {
                    Date beginDate = period.getDate("begindate");
                    if (compareDate == null) {
                        compareDate = beginDate;
                        continue;
                    }
                    if (beginDate.before(compareDate)) {
                        compareDate = beginDate;
                    }
                }
                beginDates.add(compareDate);
            }
            orgToDateList.put(orgId, beginDates);
        }
        // 取各账簿最早起始日中的最晚日期
        for (Map.Entry<Long, List<Date>> orgToDate : orgToDateList.entrySet()) {
            Long orgId = orgToDate.getKey();
            List<Date> beginDates = orgToDate.getValue();
            Date compareDate = null;
            // Reduces the per-book earliest dates to their maximum, so a changed date must be
            // valid for every book of the org.
            for (Date date : beginDates) {
                if (compareDate == null) {
                    compareDate = date;
                    continue;
                }
                if (date.after(compareDate)) {
                    compareDate = date;
                }
            }
            result.put(orgId, compareDate);
        }
        return result;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Master ids of the field entries' real cards are refreshed first, before the
        // finance-entry fill and the status update use the bill.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "fieldentry", "realcard1");
        processMoreAssetBookRealChangeSpecialItem(e);
        // Updates the business status of the cards referenced in realentry, passing CHG and READY
        // as the statuses involved.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
        // Loads the voucher-generating change items as "topic.number" keys to compare with each
        // field entry's field.
        DynamicObjectCollection voucherItems = QueryServiceHelper.query("fa_change_item", "id,topic,number,isgenvoucher", new QFilter[]{
                new QFilter("isgenvoucher", "=", Boolean.TRUE)
        });
        List<String> voucherItemKeys = new ArrayList<>(1);
        voucherItems.stream().forEach(v -> voucherItemKeys.add(String.format("%s.%s", v.getString("topic"), v.getString("number"))));
        for (DynamicObject bill : e.getDataEntities()) {
            // The flag defaults to "A" and becomes "B" as soon as one field entry changes a
            // voucher-generating item.
            String voucherflag = "A";
            DynamicObjectCollection dynColl = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject entryRow : dynColl) {
                boolean isgenvoucher = voucherItemKeys.contains(entryRow.getString("field"));
                if (isgenvoucher) {
                    voucherflag = "B";
                    break;
                }
            }
            bill.set("voucherflag", voucherflag);
        }
    }

    /**
     * 组织有多个账簿且变更项包含资产类别时，为实物分录补齐其他账簿的财务分录。
     */
    private void processMoreAssetBookRealChangeSpecialItem(BeginOperationTransactionArgs e) {
        // Only bills whose org has more than one asset book and whose change items include the
        // asset category get missing finance entries added.
        DynamicObject[] changeBillEntities = e.getDataEntities();
        HashSet<Long> orgIds = new HashSet<>(changeBillEntities.length);
        for (DynamicObject changeBill : changeBillEntities) {
            Long orgId = changeBill.getDynamicObject("org").getLong("id");
            orgIds.add(orgId);
        }
        // Groups t_fa_assetbook by forgid and keeps orgs with more than one book row.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select forgid from t_fa_assetbook where ");
        sb.appendIn("forgid", orgIds.toArray());
        sb.append(" group by forgid having count(forgid) > 1");
        Set<Long> moreAssetBookOrg = DB.query(DBRoute.of("fa"), sb, rs -> {
            Set<Long> orgs = new HashSet<>(orgIds.size());
            while (rs.next()) {
                orgs.add(rs.getLong("forgid"));
            }
            return orgs;
        });
        if (!moreAssetBookOrg.isEmpty()) {
            for (DynamicObject changeBill : changeBillEntities) {
                Long orgId = changeBill.getDynamicObject("org").getLong("id");
                if (moreAssetBookOrg.contains(orgId)) {
                    DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");
                    if (checkChangeItemContainsAssetCat(changeItems)) {
                        processRealChangeManyBooksToFinEntry(changeBill);
                    }
                }
            }
        }
    }

    /**
     * 检查变更单变更项包含了"资产类别"
     */
    private boolean checkChangeItemContainsAssetCat(DynamicObjectCollection changeItems) {
        // Matches on the number of each change item's fbasedataid base data.
        Set<String> changeItemNumberSet = changeItems.stream().map(v -> v.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toSet());
        return changeItemNumberSet.contains("assetcat");
    }

    /**
     * 实物卡片对应的财务卡片在分录中缺少时，复制首行财务分录补充
     */
    private void processRealChangeManyBooksToFinEntry(DynamicObject changeBill) {
        DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
        // All finance cards of the bill's real cards are loaded and grouped by real card id into
        // sets of finance-card ids.
        Set<Object> realCardIdSet = realEntry.stream().map(v -> v.getDynamicObject("realcard").getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> finCardList = FaUtils.queryFinCardList(realCardIdSet, null, null, null);
        // 实物卡片对应的财务卡片
        Map<Object, DynamicObject> finCardMap = finCardList.stream().collect(Collectors.toMap(card -> card.get("id"), card -> card));
        Map<Long, Set<Object>> realToFinMap = new HashMap<>(finCardMap.size());
        for (Map.Entry<Object, DynamicObject> finCard : finCardMap.entrySet()) {
            Long realCardId = finCard.getValue().getDynamicObject("realcard").getLong("id");
            Set<Object> finCardSet = realToFinMap.get(realCardId);
            if (finCardSet == null) {
                finCardSet = new HashSet<>(finCardMap.size());
                realToFinMap.put(realCardId, finCardSet);
            }
            finCardSet.add(finCard.getKey());
        }
        for (DynamicObject real : realEntry) {
            Long realCardId = real.getDynamicObject("realcard").getLong("id");
            Set<Object> finCards = realToFinMap.get(realCardId);
            // 实物卡片变动分录已有的财务分录
            DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");
            // Finance-card ids already in this real entry; only finance cards not in this set get
            // a new row.
            Set<Long> finCardIds = finEntry.stream().map(v -> v.getDynamicObject("fincard").getLong("id")).collect(Collectors.toSet());
            // 为分录中缺少的财务卡片添加财务分录行
            for (Object finCardId : finCards) {
                if (!finCardIds.contains(finCardId)) {
                    // A missing finance card gets a copy of the first finance entry, then its own
                    // depreuse, currency and finance card are set.
                    DynamicObject cloneFin = (DynamicObject) new CloneUtils(false, true).clone(finEntry.get(0));
                    DynamicObject finCard = finCardMap.get(finCardId);
                    // seq continues after the current rows. Example: with two existing rows the
                    // new one gets seq 3, and a second addition gets 4, because the collection
                    // grows after each add.
                    cloneFin.set("seq", real.getDynamicObjectCollection("finentry").size() + 1);
                    cloneFin.set("depreuse", finCard.getDynamicObject("depreuse"));
                    cloneFin.set("currency", finCard.getDynamicObject("currency"));
                    cloneFin.set("fincard", finCard);
                    finEntry.add(cloneFin);
                }
            }
        }
    }

    /**
     * 获取卡片变更分录
     *
     * @param dyBill 变更单
     */
    protected static Map<Long, List<DynamicObject>> getCardChangeMap(DynamicObject dyBill) {
        // Groups field entries by real card id, keeping the order of rows within each list.
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection dys = dyBill.getDynamicObjectCollection("fieldentry");
        for (DynamicObject dy : dys) {
            Long cardId = dy.getDynamicObject("realcard1").getLong("id");
            if (result.containsKey(cardId)) {
                result.get(cardId).add(dy);
            } else {
                List<DynamicObject> curDys = new ArrayList<>();
                curDys.add(dy);
                result.put(cardId, curDys);
            }
        }
        return result;
    }

    /**
     * 变更数据校验，至少存在一项值发生变更
     */
    String checkChangeStatus(List<DynamicObject> fieldDys) {
        // Counts rows whose after-value is empty and rows whose value is unchanged. It returns the
        // card number of the first row when all rows are empty or all are unchanged, and otherwise
        // an empty string. An empty list returns an empty string.
        String result = "";
        int emptyCount = 0;
        int equalCount = 0;
        if (fieldDys.size() == 0) {
            return result;
        }
        // 如果为空或者相等，记录数
        for (DynamicObject dy : fieldDys) {
            String field = dy.getString("field");
            String[] split = field.split("\\.");
            String propertyName = split[1];
            // The property type is looked up from the entity metadata named in the field, and
            // decides how the before- and after-values are compared.
            MainEntityType dyType = EntityMetadataCache.getDataEntityType(split[0]);
            DynamicProperty property = dyType.getProperty(propertyName);
            if (property instanceof BasedataProp) {
                // Reference and numeric ids are compared as Long, and an after-value of 0 counts
                // as empty.
                Long bef = dy.getLong("beforevalue");
                Long aft = dy.getLong("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.longValue() == 0) {
                    emptyCount++;
                }
            } else if (property instanceof OrgProp) {
                Long bef = dy.getLong("beforevalue");
                Long aft = dy.getLong("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.longValue() == 0) {
                    emptyCount++;
                }
            } else if (property instanceof UserProp) {
                Long bef = dy.getLong("beforevalue");
                Long aft = dy.getLong("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.longValue() == 0) {
                    emptyCount++;
                }
            } else if (property instanceof LongProp) {
                Long bef = dy.getLong("beforevalue");
                Long aft = dy.getLong("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.longValue() == 0) {
                    emptyCount++;
                }
            } else if (property instanceof IntegerProp) {
                Long bef = dy.getLong("beforevalue");
                Long aft = dy.getLong("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.longValue() == 0) {
                    emptyCount++;
                }
            } else if (property instanceof BooleanProp) {
                // Boolean values are compared as strings and never count as empty.
                String bef = dy.getString("beforevalue");
                String aft = dy.getString("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
            } else if (property instanceof AmountProp) {
                // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 count as equal. Amount and
                // decimal rows never count as empty.
                BigDecimal bef = dy.getBigDecimal("beforevalue");
                BigDecimal aft = dy.getBigDecimal("aftervalue");
                if (bef.compareTo(aft) == 0) {
                    equalCount++;
                }
            } else if (property instanceof DecimalProp) {
                BigDecimal bef = dy.getBigDecimal("beforevalue");
                BigDecimal aft = dy.getBigDecimal("aftervalue");
                if (bef.compareTo(aft) == 0) {
                    equalCount++;
                }
            } else {
                // All other property types are compared as strings, and an empty after-string
                // counts as empty.
                String bef = dy.getString("beforevalue");
                String aft = dy.getString("aftervalue");
                if (bef.equals(aft)) {
                    equalCount++;
                }
                if (aft.isEmpty()) {
                    emptyCount++;
                }
            }
        }
        // 全部为空或全部相等时返回卡片编码
        if ((emptyCount == fieldDys.size()) || (equalCount == fieldDys.size())) {
            result = fieldDys.get(0).getDynamicObject("realcard1").getString("number");
        }
        return result;
    }

    /**
     * 取各折旧用途账簿的下一期间
     */
    private Map<Long, DynamicObject> getNextPeriodAssbookByOrg(long orgId) {
        // Maps each enabled book's depreuse to the period after its current period. A later book
        // with the same depreuse overwrites an earlier one.
        Map<Long, DynamicObject> result = new HashMap<>();
        DynamicObjectCollection assetBooks = getAssetbookByOrg(orgId);
        for (DynamicObject assetbook : assetBooks) {
            Long curperiodId = assetbook.getLong("curperiod");
            // 当前期间的下一期间
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
            result.put(assetbook.getLong("depreuse"), nextPeriod);
        }
        return result;
    }

    /**
     * 查询当前财务组织下已启用的账簿
     */
    private DynamicObjectCollection getAssetbookByOrg(long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Only enabled books are returned, with just their depreuse and current period.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String selectFields = "depreuse,curperiod";
        return QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * 查询财务组织下主账簿的折旧用途
     */
    private Map<Long, Long> queryDepreUseOfMainBook(List<Long> orgIds) {
        QFilter[] filters = {
                new QFilter("org", "in", orgIds),
                new QFilter("ismainbook", "=", Boolean.TRUE),
        };
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse"), filters);
        // Keyed by org, so each org may have only one main book; a duplicate org key makes toMap
        // throw.
        return assetBooks.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("depreuse")));
    }

    /**
     * One category change on one card: the asset name and the old and new category records, each
     * carrying name and longnumber.
     */
    private static class AssetCatChangeEntry {
        private String assetName;
        private DynamicObject beforeCate;
        private DynamicObject afterCate;
    }

    /**
     * One book of an org: the depreuse and depreciation system names for messages, and the policy
     * info used to resolve a category's depreciation policy.
     */
    private static class AssetPolicyEntry {
        private String depreuseName;
        private String depreSystemName;
        private List<Tuple<String, DynamicObject>> assetPolicyInfo;
    }

    /**
     * Holds one bill's category changes and its org's book policy entries. validate pairs them to
     * produce error messages.
     */
    private static class ChangeBillPOJO {
        private ExtendedDataEntity dataEntity;
        private final List<AssetCatChangeEntry> cateEntries = new ArrayList<>();
        private List<AssetPolicyEntry> assetPolicyEntries = null;

        /**
         * For every category change and every book, resolves the policy of the old and new
         * category by longnumber. It reports a category with no policy, or a change where the
         * "nodepre" flag differs between the old and new policy.
         */
        public List<String> validate() {
            List<String> ret = new ArrayList<>();
            for (AssetCatChangeEntry cateEntry : cateEntries) {
                for (AssetPolicyEntry assetPolicyEntry : assetPolicyEntries) {
                    String msg = null;
                    DynamicObject beforePolicy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(
                            cateEntry.beforeCate.getString("longnumber"),
                            assetPolicyEntry.assetPolicyInfo);
                    DynamicObject afterPolicy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(
                            cateEntry.afterCate.getString("longnumber"),
                            assetPolicyEntry.assetPolicyInfo);
                    // If the old category has no policy, only that is reported, and the
                    // after-policy check is skipped for this book.
                    if (beforePolicy == null) {
                        msg = String.format(
                                ResManager.loadKDString("资产类别：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策",
                                        "FaChangeBillSubmitOp_13", "fi-fa-opplugin"),
                                cateEntry.beforeCate.getString("name"), assetPolicyEntry.depreuseName,
                                assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                    } else if (afterPolicy == null) {
                        msg = String.format(
                                ResManager.loadKDString("资产类别：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策",
                                        "FaChangeBillSubmitOp_13", "fi-fa-opplugin"),
                                cateEntry.afterCate.getString("name"), assetPolicyEntry.depreuseName,
                                assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                    } else {
                        boolean beforeNoDepre = beforePolicy.getBoolean("nodepre");
                        boolean afterNoDepre = afterPolicy.getBoolean("nodepre");
                        // Equivalent to beforeNoDepre != afterNoDepre. Example: true before and
                        // false after is reported, while both true passes.
                        if (beforeNoDepre && !afterNoDepre || !beforeNoDepre && afterNoDepre) {
                            msg = String.format(
                                    ResManager.loadKDString(
                                            "卡片 %1$s 所变更的资产类别（从%2$s到%3$s）在 %4$s 所关联的 %5$s 下，“不提折旧”属性值不一致",
                                            "FaChangeBillSubmitOp_14", "fi-fa-opplugin"),
                                    cateEntry.assetName, cateEntry.beforeCate.getString("name"),
                                    cateEntry.afterCate.getString("name"), assetPolicyEntry.depreuseName,
                                    assetPolicyEntry.depreSystemName);
                            ret.add(msg);
                        }
                    }
                }
            }
            return ret;
        }
    }

}
