/*
 * Validates asset split bills before submission and reports the problems it finds against each
 * bill. For each bill, validate checks these in order and stops at the first that fails: the split
 * card is filled in, the card exists in the bill's org, the split date falls in each book's
 * current period, and finally checkSplitData. checkSplitData first runs checkDisableBiz, which
 * gathers clear, change and split bills for the card within the org's book period. It then checks
 * every before-split row: depreciation adjustments, the card's period, the quantity and amount
 * rules for each after-split row, and the sums. The constructor caches the two entry types that
 * checkAmount needs to build field display names in its messages.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * Hard errors return a single message at once. Softer row errors are collected and joined with
 * commas, so one bill yields exactly one message from checkSplitData.
 */
public class FaSplitCardBillSubmitValidator extends AbstractValidator {
    /**
     * Resolves the nested entry metadata of fa_assetsplitbill: assetsplitentry holds the
     * before-split rows and its subassetsplitentry holds the after-split rows. It must run before
     * checkAmount, which reads ENTRY_TYPE_ARR.
     */
    public FaSplitCardBillSubmitValidator(){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        EntryType befEntryType = (EntryType)((EntryProp)dataEntityType.getProperty("assetsplitentry")).getItemType();
        EntryType aftEntryType = (EntryType)((EntryProp)befEntryType.getProperty("subassetsplitentry")).getItemType();
        ENTRY_TYPE_ARR[0] = befEntryType;
        ENTRY_TYPE_ARR[1] = aftEntryType;
    }

    /**
     * Each pair is a before-field read from an assetsplitentry row and the matching after-field
     * read from a subassetsplitentry row. checkAmount checks the pairs in this order, and the
     * first failing pair ends validation of the bill.
     */
    private static String[][] AMOUNT_FIELD_INFO_ARR = new String[][] {
            { "bef_originalval", "aft_originalval" },
            { "bef_accumdepre", "aft_accumdepre" },
            { "bef_decval", "aft_decval" },
            { "bef_preresidualval", "aft_preresidualval" },
            { "bef_networth", "aft_networth" },
            { "bef_netamount", "aft_netamount" }
    };

    /**
     * Index 0 is the before-split entry type and index 1 the after-split entry type; checkAmount
     * joins an entry's display name with a field's display name to label its errors.
     */
    private EntryType[] ENTRY_TYPE_ARR = new EntryType[2];

    @Override
    public void validate() {
        // Each bill gets at most one error per pass because every failed stage moves on to the
        // next bill with continue.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                DynamicObject splitbill = dataEntity.getDataEntity();
                DynamicObject realcard = splitbill.getDynamicObject("split_realcard");
                if(null == realcard){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写被拆分卡片。",
                            "FaSplitCardBillSubmitValidator_18", "fi-fa-opplugin"));
                    continue;
                }

                String realcardNumber = realcard.getString("number");
                Long realcardid = (Long) realcard.getPkValue();

                DynamicObject org = splitbill.getDynamicObject("org");
                Long orgid = org.getLong("id");
                String orgNumber = org.getString("number");

                // Confirms that the chosen card id is a fa_card_real record belonging to the
                // bill's org; an empty result means the card is not under that org.
                QFilter[] filters = new QFilter[2];
                filters[0] = new QFilter("id", "=", realcardid);
                filters[1] = new QFilter("org", "=", orgid);
                DynamicObjectCollection realcards = QueryServiceHelper.query("fa_card_real", "id", filters);
                if (realcards.size() == 0) {
                    String msgCaption =
                        String.format(
                            ResManager.loadKDString("核算组织[%1$s]不存在卡片编码[%2$s]", "FaSplitCardBillSubmitValidator_13",
                                "fi-fa-opplugin"), orgNumber, realcardNumber);
                    addErrorMessage(dataEntity, msgCaption);
                    continue;
                }

                // 检查分录中的卡片是否可操作
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry", "realcard.masterid",
                    "fa_assetsplitbill");
                // The returned string lists the books whose current period does not contain the
                // split date; an empty string means every book passed.
                String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "splitdate");
                if (!bookNames.isEmpty()) {
                    String msgCaption =
                        ResManager.loadKDString("拆分日期不在账簿当前期间", "FaSplitCardBillSubmitValidator_0", "fi-fa-opplugin");
                    // 拆分日期不在账簿当前期间
                    addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));
                    continue;
                }

                // checkSplitData returns an empty string when the bill is valid, so only a
                // non-empty result is reported.
                String dataResult = checkSplitData(dataEntity.getDataEntity());
                if (!dataResult.isEmpty()) {
                    this.addErrorMessage(dataEntity, dataResult);
                }

            } catch (Exception e) {
                // Any exception thrown by the checks, for example from a row without bef_fincard,
                // is turned into an error on this bill so the remaining bills are still validated.
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }

    /**
     * Returns early with one message on structural or blocking failures: no rows, disabled
     * business, a depreciation adjustment, a non-positive after quantity, or a failed checkAmount.
     * Other row failures are collected and skip only that row.
     */
    private String checkSplitData(DynamicObject dataEntity) {
        String errMsg = "";
        DynamicObjectCollection befRows = dataEntity.getDynamicObjectCollection("assetsplitentry");
        if(befRows.size() == 0){
            errMsg = ResManager.loadKDString("拆分前的卡片不能为空", "FaSplitCardBillSubmitValidator_1", "fi-fa-opplugin");
            return errMsg;
        }

        // The card's clear, change and split business in the current period blocks the whole bill
        // before any row is examined.
        String disBizErrStr = checkDisableBiz(dataEntity);
        if(!StringUtils.isEmpty(disBizErrStr)){
            return disBizErrStr;
        }

        List<String> errorList = new ArrayList<>();
        String splitType = dataEntity.getString("splittype");
        Date splitDate = dataEntity.getDate("splitdate");
        // Split type A compares quantities and any other type sums original values. For example,
        // with type A, before quantity 3 and after rows of 1 and 2, the sum is 3 and passes; after
        // rows of 1 and 1 sum to 2 and fail.
        String fieldName = splitType.equalsIgnoreCase("A") ? "aft_assetamount" : "aft_originalval";
        long orgId = dataEntity.getDynamicObject("org").getLong("id");

        for (DynamicObject befRowDy : befRows) {
            DynamicObject realDy = befRowDy.getDynamicObject("realcard");
            if(realDy == null){
                // Rows without a card are skipped and take no part in any of the checks below.
                continue;
            }

            String assetNumber = realDy.getString("number");

            // 如果本期分摊了折旧，则不能拆分
            String selectFields = Fa.comma("depreuse", "curperiod");
            // Builds an OR over the org's asset books, one (depreuse AND period = book's
            // curperiod) clause per book. With two books the result is (d1 AND p1) OR (d2 AND p2),
            // so an adjustment in any book's current period matches.
            DynamicObjectCollection books =
                QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter("org", "=", orgId).toArray());
            QFilter filter = null;
            for (DynamicObject book : books) {
                if (filter == null) {
                    filter =
                        new QFilter("depreuse", "=", book.get("depreuse")).and("period", "=", book.get("curperiod"));
                } else {
                    filter = filter.or(
                        new QFilter("depreuse", "=", book.get("depreuse")).and("period", "=", book.get("curperiod")));
                }
            }

            // 如果指定卡片的本期存在折旧调整单，则不能拆分
            QFilter cardFilter = new QFilter(Fa.join(new String[] { "entryentity", "realcard", "masterid" }, "."), "=",
                realDy.getLong("masterid"));
            // Narrows the period clause to the bill's org and to bills with status C; cardFilter
            // then limits it to adjustment bills whose entry references this card's masterid.
            filter = new QFilter("org", "=", orgId).and("billstatus", "=", "C").and(filter);
            if (QueryServiceHelper.exists("fa_depreadjustbill", new QFilter[] { filter, cardFilter })) {
                // "：本期做了折旧调整，不允许做拆分单"
                StringBuilder sb = new StringBuilder();
                sb.append(assetNumber).append("：")
                    .append(ResManager.loadKDString("本期做了折旧调整，不允许做拆分单", "FaSplitCardBillSubmitValidator_2", "fi-fa-opplugin"));
                return sb.toString();
            }

            //拆分日期如果小于新增日期，提示
            DynamicObject finDy = befRowDy.getDynamicObject("bef_fincard");
            // The period comes from the before-row's financial card. A card with no period skips
            // this check.
            DynamicObject curPeriod = finDy.getDynamicObject("period");
            if(curPeriod != null){
                DynamicObject currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne("begindate,enddate", curPeriod.getPkValue());
                Date endDate = currentPeriod.getDate("enddate");

                // The split date must be strictly after the end of the card's period. A split date
                // equal to the end date fails because endDate.before(splitDate) is false.
                if(!endDate.before(splitDate)){
                    //卡片[ %s ] 不为当期之前新增的卡片，请检查
                    String errStr = String.format(
                            ResManager.loadKDString("卡片[ %s ] 不为当期之前新增的卡片，请检查", "FaSplitCardBillSubmitValidator_3", "fi-fa-opplugin")
                            ,assetNumber);
                    errorList.add(errStr);
                    continue;
                }
            }

            // bef_assetamount and bef_originalval are the targets that the after-row sums are
            // compared with below.
            BigDecimal totalQty = befRowDy.getBigDecimal("bef_assetamount");
            BigDecimal totalOriginalval = befRowDy.getBigDecimal("bef_originalval");

            DynamicObjectCollection aftSplitEntrys = befRowDy.getDynamicObjectCollection("subassetsplitentry");
            //未执行拆分，报错
            if(null == aftSplitEntrys || aftSplitEntrys.size() == 0){
                //卡片[ %s ] 没有执行卡片拆分
                String errStr = String.format(
                        ResManager.loadKDString("卡片[ %s ] 没有执行卡片拆分", "FaSplitCardBillSubmitValidator_4", "fi-fa-opplugin")
                        ,assetNumber);
                errorList.add(errStr);
                continue;
            }

            //数量为1还拆分，报错
            if(totalQty.compareTo(BigDecimal.ONE) == 0 && splitType.equalsIgnoreCase("A")){
                //卡片[ %s ] 拆分前后的资产数量为1，不能进行数量拆分
                String errStr = String.format(
                        ResManager.loadKDString("卡片[ %s ] 拆分前后的资产数量为1，不能进行数量拆分", "FaSplitCardBillSubmitValidator_5", "fi-fa-opplugin")
                        ,assetNumber);
                errorList.add(errStr);
                continue;
            }

            BigDecimal sumData = BigDecimal.ZERO;
            BigDecimal sumOriData = BigDecimal.ZERO;
            // Row numbers in the residual-value message are 1-based positions within this card's
            // after-split rows.
            int rowIndex = 0;
            //如果拆分后同时拆分多台设备，则需与每台做比较
            for(DynamicObject aftDy : aftSplitEntrys){
                rowIndex++;
                // 拆分后的数量必须大于0
                BigDecimal afterAssetAmount = aftDy.getBigDecimal("aft_assetamount");
                // Zero or negative quantity stops the whole bill at once instead of being
                // collected.
                if(afterAssetAmount.compareTo(BigDecimal.ZERO) <= 0){
                    String errStr = String.format(
                            ResManager.loadKDString("卡片[ %s ] 拆分后的数量必须大于0，请检查", "FaSplitCardBillSubmitValidator_15", "fi-fa-opplugin")
                            ,assetNumber);
                    return errStr;
                }
                String checkAmountErr = null;

                // 检查各个字段值
                for (String[] fieldInfo : AMOUNT_FIELD_INFO_ARR) {
                    checkAmountErr = checkAmount(assetNumber, befRowDy, fieldInfo[0], aftDy, fieldInfo[1]);
                    if (checkAmountErr != null) {
                        return checkAmountErr;
                    }
                }

                // 净值 >= 预计残值
                BigDecimal aftNetamount = aftDy.getBigDecimal("aft_netamount");
                BigDecimal aftPreresidualval = aftDy.getBigDecimal("aft_preresidualval");

                // A net amount below the residual value is collected rather than returned, so the
                // row still adds to both sums and the next rows are still checked.
                if(aftNetamount.compareTo(aftPreresidualval) < 0) {
                    String errStr = String.format(ResManager.loadKDString("拆分后卡片第%s行净额小于残值，请检查",
                            "FaSplitCardBillSubmitValidator_20", "fi-fa-opplugin"),
                            rowIndex);
                    errorList.add(errStr);
                }

                //累加对比，数量拆分的话，拆分后数量之和与拆分前数量对比；金额的话，按原值对比
                BigDecimal curData = aftDy.getBigDecimal(fieldName);
                sumData = sumData.add(curData);
                BigDecimal oriData = aftDy.getBigDecimal("aft_originalval");
                sumOriData = sumOriData.add(oriData);
            }

            // For type A the after-row quantities must add up exactly to bef_assetamount and the
            // after-row original values to bef_originalval; compareTo ignores scale, so 3 and 3.00
            // are equal.
            if(splitType.equalsIgnoreCase("A")){
                if(sumData.compareTo(totalQty) != 0){
                    String errStr = String.format(
                            ResManager.loadKDString("卡片[ %s ] 拆分前后的资产数量不一致，请检查", "FaSplitCardBillSubmitValidator_7", "fi-fa-opplugin")
                            ,assetNumber);
                    errorList.add(errStr);
                    continue;
                }
                if(sumOriData.compareTo(totalOriginalval) != 0){
                    String errStr = String.format(
                            ResManager.loadKDString("卡片[ %s ] 拆分前后的资产原值不一致，请检查", "FaSplitCardBillSubmitValidator_8", "fi-fa-opplugin")
                            ,assetNumber);
                    errorList.add(errStr);
                    continue;
                }
            }
            else{
                // Only type B compares the summed original values with bef_originalval; other
                // split types get no sum check.
                if(splitType.equalsIgnoreCase("B") && sumData.compareTo(totalOriginalval) != 0){
                    String errStr = String.format(
                            ResManager.loadKDString("卡片[ %s ] 拆分前后的资产原值不一致，请检查", "FaSplitCardBillSubmitValidator_8", "fi-fa-opplugin")
                            ,assetNumber);
                    errorList.add(errStr);
                    continue;
                }
            }
        }

        if(errorList.size() > 0){
            // All collected row errors become one comma-separated message; with no errors the
            // empty string set at the start is returned.
            errMsg = String.join(",", errorList);
        }

        return errMsg;
    }

    /**拆分校验：拆分后值不能小于0；拆分前原值大于0时，拆分后原值也必须大于0
     */
    private String checkAmount(String assetNumber, DynamicObject befRowDy, String beforeField, DynamicObject aftDy, String afterField) {
        // Returns null when the after value is positive, and also when it is zero and either the
        // before value is not positive or the field is not aft_originalval.
        String errStr = null;
        BigDecimal beforeAmount = befRowDy.getBigDecimal(beforeField);
        BigDecimal afterAmount = aftDy.getBigDecimal(afterField);
        // Zero is allowed for every pair except original value. For example, bef_accumdepre 50
        // with aft_accumdepre 0 passes, while bef_originalval 100 with aft_originalval 0 fails.
        if (afterAmount.compareTo(BigDecimal.ZERO) <= 0) {
            if (afterAmount.compareTo(BigDecimal.ZERO) < 0) {
                EntryType afterEntryType = ENTRY_TYPE_ARR[1];
                // The label is the after-split entry's display name followed by the field's
                // display name, both in the current locale.
                String afterFieldDesc = afterEntryType.getProperty(afterField).getDisplayName().getLocaleValue();
                afterFieldDesc = afterEntryType.getDisplayName().getLocaleValue() + afterFieldDesc;
                // 卡片[ %1$s ] %2$s不能小于0，请检查
                errStr = String.format(ResManager.loadKDString("卡片[ %1$s ] %2$s不能小于0，请检查", "FaSplitCardBillSubmitValidator_16", "fi-fa-opplugin"),
                        assetNumber, afterFieldDesc);
            } else if (beforeAmount.compareTo(BigDecimal.ZERO) > 0 && "aft_originalval".equals(afterField)) {
                // 卡片[ %1$s ] 由于%2$s大于0，所以%3$s也必须大于0，请检查
                EntryType beforeEntryType = ENTRY_TYPE_ARR[0];
                String beforeFieldDesc = beforeEntryType.getProperty(beforeField).getDisplayName().getLocaleValue();
                beforeFieldDesc = beforeEntryType.getDisplayName().getLocaleValue() + beforeFieldDesc;
                EntryType afterEntryType = ENTRY_TYPE_ARR[1];
                String afterFieldDesc = afterEntryType.getProperty(afterField).getDisplayName().getLocaleValue();
                afterFieldDesc = afterEntryType.getDisplayName().getLocaleValue() + afterFieldDesc;
                errStr =
                        String.format(ResManager.loadKDString("卡片[ %1$s ] 由于%2$s大于0，所以%3$s也必须大于0，请检查",
                                "FaSplitCardBillSubmitValidator_17", "fi-fa-opplugin"), assetNumber, beforeFieldDesc, afterFieldDesc);
            }
        }

        return errStr;
    }

    /**
     * Runs the three period-business checks against the asset book that FaBizUtils returns for the
     * bill's org_id and merges any hits into one message naming the card number.
     */
    private String checkDisableBiz(DynamicObject dataEntity){
        String errStr = "";
        List<String> errList = new ArrayList<>();

        DynamicObject realDy = dataEntity.getDynamicObject("split_realcard");
        if(realDy == null){
            // With no split card there is nothing to look up, so an empty string means no blocking
            // business.
            return errStr;
        }
        long realCardId = realDy.getLong("id");

        long orgId = dataEntity.getLong("org_id");
        // The book's begindate and enddate bound all three queries below, and both ends are
        // inclusive.
        DynamicObject assetBookDy = FaBizUtils.getAsstBookByOrg(orgId);

        //checkClearBill
        String clearErrStr = checkClearBiz(realCardId, assetBookDy);
        if(!StringUtils.isEmpty(clearErrStr)){
            errList.add(clearErrStr);
        }

        //checkChangeBiz 查找该卡片当期的变更业务
        String changeErrStr = checkChangeBiz(dataEntity, assetBookDy);
        if(!StringUtils.isEmpty(changeErrStr)){
            errList.add(changeErrStr);
        }

        //checkSplitBiz
        String splitErrStr = checkSplitBiz(dataEntity, assetBookDy);
        if(!StringUtils.isEmpty(splitErrStr)){
            errList.add(splitErrStr);
        }

        if(errList.size() > 0){
            //卡片[ %1$s ] 当期存在以下业务不支持卡片拆分业务:  %2$s
            String formatStr = ResManager.loadKDString("卡片[ %1$s ] 当期存在以下业务不支持卡片拆分业务:  %2$s",
                    "FaSplitCardBillSubmitValidator_9", "fi-fa-opplugin");
            errStr = String.format(formatStr, realDy.getString("number"), String.join(",", errList));
        }
        return errStr;
    }

    /**
     * Finds clear bills in status C whose cleardate falls in the book period and whose
     * detail_entry references this card.
     */
    private String checkClearBiz(long realCardId, DynamicObject assetBookDy) {
        String errStr = "";
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter largeDateFilter = new QFilter("cleardate", ">=", assetBookDy.getDate("begindate"));
        QFilter lessDateFilter = new QFilter("cleardate", "<=", assetBookDy.getDate("enddate"));
        QFilter realFilter = new QFilter(Fa.dot("detail_entry", "realcard"), "=", realCardId);
        String selectFields = "billno";
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_clearbill",
                selectFields, new QFilter[]{statusFilter, largeDateFilter, lessDateFilter, realFilter});
        Set<String> billSet = new HashSet<>();
        if (itemDys != null && itemDys.size() > 0) {
            // A set removes duplicate bill numbers, which arise when one bill has several rows for
            // the card; HashSet gives no fixed order, so the listed numbers may appear in any
            // order.
            billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            //清理业务[ %s ]
            String formatStr = ResManager.loadKDString("清理业务[ %s ]", "FaSplitCardBillSubmitValidator_10", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * Finds change bills in status C dated within the book period that change this card through
     * fieldentry.realcard1. Only changes to fields in FaChangeItem.SYS_INIT_DEPRE_ITEM count.
     */
    private String checkChangeBiz(DynamicObject dataEntity, DynamicObject assetBookDy) {
        String errStr = "";
        DynamicObject realDy = dataEntity.getDynamicObject("split_realcard");
        long realCardId = realDy.getLong("id");
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter largeDateFilter = new QFilter("changedate", ">=", assetBookDy.getDate("begindate"));
        QFilter lessDateFilter = new QFilter("changedate", "<=", assetBookDy.getDate("enddate"));
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"), "=", realCardId);
        // Other change items on the same card in the same period do not block the split.
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        String selectFields = "billno";
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept",
                selectFields, new QFilter[]{statusFilter, largeDateFilter, lessDateFilter, realFilter, fieldFilter});
        Set<String> billSet = new HashSet<>();
        if (itemDys != null && itemDys.size() > 0) {
            billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());

            //变更业务[ %s ]
            String formatStr = ResManager.loadKDString("变更业务[ %s ]", "FaSplitCardBillSubmitValidator_11", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * Finds split bills in status C within the book period in which this card appears as an
     * after-split card (aft_realcard). A card produced by a split this period therefore cannot be
     * split again in the same period.
     */
    private String checkSplitBiz(DynamicObject dataEntity, DynamicObject assetBookDy) {
        String errStr = "";
        DynamicObject realDy = dataEntity.getDynamicObject("split_realcard");
        long realCardId = realDy.getLong("id");
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        QFilter largeDateFilter = new QFilter("splitdate", ">=", assetBookDy.getDate("begindate"));
        QFilter lessDateFilter = new QFilter("splitdate", "<=", assetBookDy.getDate("enddate"));
        // The dotted path reaches through both entry levels, so a match in any after-split row of
        // any before-split row counts.
        QFilter realFilter = new QFilter(Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), "=", realCardId);
        String selectFields = "billno";
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_assetsplitbill",
                selectFields, new QFilter[]{statusFilter, largeDateFilter, lessDateFilter, realFilter});
        Set<String> billSet = new HashSet<>();
        if (itemDys != null && itemDys.size() > 0) {
            // Bill numbers are deduplicated the same way as in checkClearBiz, and their order is
            // not fixed.
            billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            //拆分业务[ %s ]
            String formatStr = ResManager.loadKDString("拆分业务[ %s ]", "FaSplitCardBillSubmitValidator_12", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }
}
