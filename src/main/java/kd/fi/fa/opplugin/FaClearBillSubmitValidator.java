/*
 * Checks fixed-asset clearing bills on submit, recording an error against each bill that breaks a
 * rule. It first collects the clear dates and organisations of all submitted bills. It then makes
 * one query for existing clearing bills with status "C" on those dates and organisations, and
 * turns them into date-org-card keys used to block a second clearing of a card. Each bill then
 * passes bill-level checks: asset books, current period, empty entries, financial cards and change
 * bills that apply to the next period. After that, each entry row is checked for dates,
 * quantities, values, disposal and consistency between books. The private helpers run the database
 * lookups for change bills, book end dates and disposals.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 清理单，提交校验
 */
public class FaClearBillSubmitValidator extends AbstractValidator {
    /**
     * Goes through every bill in dataEntities. Most failures are added as messages so the other
     * bills are still checked, but an organisation with no asset books throws and stops the whole
     * validation.
     */
    @Override
    public void validate() {
        // 收集变更日期和组织,做SQL判断是否重复操作
        Set<Date> clearDates = new HashSet<>(dataEntities.length);
        // Sets collapse duplicates, so ten bills for one organisation on one date give a single
        // value in each IN filter.
        Set<Long> clearOrgs = new HashSet<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            clearDates.add((Date) dynamicObject.get("cleardate"));
            clearOrgs.add(dynamicObject.getLong("org_id"));
        });

        // Both sets are empty only when there are no data entities, so no query is run for an
        // empty submission.
        if (clearDates.size() < 1 || clearOrgs.size() < 1) {
            return;
        }

        QFilter qDate = new QFilter("cleardate", "in", clearDates);
        QFilter qOrg = new QFilter("org", "in", clearOrgs);
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        // The selected field detail_entry.realcard makes the query return one row per detail
        // entry, not one per bill.
        DynamicObjectCollection clearEntitys = QueryServiceHelper.query("fa_clearbill",
            "cleardate,org,detail_entry.realcard", new QFilter[] {qDate, qOrg, qStatus});
        Set<String> clearSameCards = new HashSet<>(clearEntitys.size());
        for (DynamicObject clearEntity : clearEntitys) {
            clearSameCards.add("" + clearEntity.getDate("cleardate").getTime() + clearEntity.getLong("org")
                + clearEntity.getLong("detail_entry.realcard"));
        }

        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            Date clearDate = dynamicObject.getDate("cleardate");
            long clearDateTime = clearDate.getTime();
            long orgId = dynamicObject.getLong("org_id");

            // Each bill loads the asset books of its own organisation. The first book supplies the
            // clear period here and the period bounds in queryNextPeriodChangeCard.
            List<DynamicObject> assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
            if(assetBooks.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有对应账簿,不能操作", "FaCardOperationPlugin_17", "fi-fa-opplugin"));
            }
            boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);
            // An error here does not stop further checks on the same bill, so every problem is
            // reported together.
            if(!iscurr) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
                        "FaClearBillSubmitValidator_0", "fi-fa-opplugin"));
            }

            long clearPeriod = assetBooks.get(0).getLong("curperiod");

            // Entry checks and operability checks run only when clearsource matches ADDNEW,
            // ignoring case.
            if (dynamicObject != null && FaClearSourceEnum.ADDNEW.toString().equalsIgnoreCase(dynamicObject.getString("clearsource"))) {

                int entrySize = dynamicObject.getDynamicObjectCollection("detail_entry").size();

                // 分录为空，不允许提交
                if(entrySize == 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("清理单的分录为空。", "FaClearBillSubmitValidator_1", "fi-fa-opplugin"));
                    // Skips the rest of the checks, because a bill with no rows has nothing more
                    // to validate.
                    continue;
                }
                try {
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard_Id", "fa_clearbill");
                }catch (Exception e) {
                    // Any exception from checkDoOperable becomes an error on this bill instead of
                    // failing the whole submit.
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }
            }

            DynamicObjectCollection clearEntries = dynamicObject.getDynamicObjectCollection("detail_entry");
            List<DynamicObject> finCards = clearEntries.stream()
                    .map(entry -> entry.getDynamicObject("fincard")).collect(Collectors.toList());
            boolean finCardMissing = false;
            for (DynamicObject finCard : finCards) {
                // The first null financial card gives one message and ends the scan. The bill is
                // then skipped, because the row checks below read fields from fincard and would
                // fail on null.
                if (finCard == null) {
                    this.addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单", "FaClearBillSaveValidator_1",
                            "fi-fa-opplugin"));
                    finCardMissing = true;
                    break;
                }
            }
            if (finCardMissing) {
                continue;
            }

            //本期存在未来适用到下期的变更单，不允许清理
            Set<Object> realIdSet = dynamicObject.getDynamicObjectCollection("detail_entry").stream()
                    .map(entry -> entry.get("realcard_id"))
                    .collect(Collectors.toSet());
            // An empty set means no blocking change bill. Otherwise the card numbers are joined
            // with ", " into the message, and row checks still continue.
            Set<String> nextPeriodChangeCard = queryNextPeriodChangeCard(realIdSet, assetBooks);
            if(!nextPeriodChangeCard.isEmpty()) {
                String cardNumber = String.join(", ", nextPeriodChangeCard);
                this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("以下卡片本期存在未来适用到下期的变更单，不允许清理：%s",
                        "FaClearBillSubmitValidator_16", "fi-fa-opplugin"), cardNumber));
            }

            // 1.分录行
            int rowIndex = 0;
            // Per real card: true means an earlier row fully cleared it, and false means an
            // earlier row partly cleared it. This lets rows for the same card in different books
            // be compared.
            Map<Long, Boolean> isSameClear = new HashMap<>();// 用来判断每张卡片是否存在拆分分录互斥的情况
            // End dates are keyed by depreciation use id, which matches each row's depreuse.
            Map<Long, Date> endDates = getEndDateAssbookByOrg(orgId);
            // Holds the clear quantity of the first partial-clear row for each real card, so later
            // rows for that card must use the same quantity.
            Map<Long, BigDecimal> realCardIdAndAmount = new HashMap<>();
            for (DynamicObject everyRow : dynamicObject.getDynamicObjectCollection("detail_entry")) {

                // 获取每行的需要值
                DynamicObject realCardObj = (DynamicObject) everyRow.get("realcard");
                Long realPk = (Long)realCardObj.getPkValue();
                Date realAccountDate = realCardObj.getDate("realaccountdate");
                Date bizDate = everyRow.getDate("bizdate");
                DynamicObject finCardObj = (DynamicObject) everyRow.get("fincard");
                BigDecimal originalval = finCardObj.getBigDecimal("originalval");
                BigDecimal rowAssetValue = everyRow.getBigDecimal("assetvalue");// 资产原值
                BigDecimal rowAssetQty = realCardObj.getBigDecimal("assetamount");
                BigDecimal rowClearValue = everyRow.getBigDecimal("clearqty");
                long depreuseId = everyRow.getDynamicObject("depreuse").getLong("id");
                Date finaccountdate = finCardObj.getDate("finaccountdate");

                // Incremented before any continue, so messages number rows from 1 in entry order
                // even when earlier rows were skipped.
                rowIndex++;

                long addPeriod = finCardObj.getLong("period_id");
                long cardBizPeriod = finCardObj.getLong("bizperiod_id");

                // Only the string "1" counts as a full clear; any other value, including null, is
                // treated as partial.
                boolean clearAll = "1".equals(everyRow.getString("isclearall"));

                // 当期新增的所处期间和清理期间相等的卡片，不能做部分清理
                if(addPeriod == cardBizPeriod && clearPeriod == addPeriod && !clearAll) {
                    // Example: period_id, bizperiod_id and the book's curperiod are all 7 and
                    // isclearall is not "1", so the row is reported and skipped.
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,卡片新增当期不能做部分清理。", "FaClearBillSubmitValidator_14", "fi-fa-opplugin"), rowIndex));
                    continue;
                }

                // 检查分录是否已被处置
                Long entrysid = everyRow.getLong("id");
                // Runs one disposal query per row. The row is not skipped, so later checks still
                // run on an entry that has already been disposed.
                if (isDisposaled(entrysid)){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录已被处置。", "FaClearBillSubmitValidator_13", "fi-fa-opplugin"), rowIndex));
                }

                // 检查业务日期不能为空
                if (bizDate == null) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行,业务日期不能为空。", "FaClearBillSubmitValidator_3", "fi-fa-opplugin"), rowIndex));
                    // The date comparisons below need bizDate, so a missing date ends the checks
                    // for this row.
                    continue;
                }

                // 检查业务日期不能小于启用日期
                if (DateUtil.compareShortDate(bizDate, realAccountDate) < 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,业务日期不能小于启用日期。", "FaClearBillSubmitValidator_4", "fi-fa-opplugin"), rowIndex));
                    continue;
                }
                // 检查业务日期不能小于财务入账日期
                if (DateUtil.compareShortDate(bizDate, finaccountdate) < 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,业务日期不能小于财务入账日期。", "FaClearBillSubmitValidator_15", "fi-fa-opplugin"), rowIndex));
                    continue;
                }                
                // 检查业务日期不能大于期间结束日期
                Date endDate = endDates.get(depreuseId);

                if (DateUtil.compareShortDate(bizDate, endDate) > 0) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行,业务日期不能大于当前期间结束日期。", "FaClearBillSubmitValidator_5", "fi-fa-opplugin"), rowIndex));
                    continue;
                }
                // 检查清理数量，如果资产数量大于零，清理数量必须在零和实际数量之间的数，
                if (rowAssetQty.compareTo(BigDecimal.ZERO) > 0) {
                    if (rowClearValue.compareTo(BigDecimal.ZERO) <= 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%s行,清理数量需大于零。", "FaClearBillSubmitValidator_6", "fi-fa-opplugin"), rowIndex));
                        continue;
                    }
                    if (rowClearValue.compareTo(rowAssetQty) > 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%s行,清理数量不能大于资产数量。", "FaClearBillSubmitValidator_7", "fi-fa-opplugin"), rowIndex));
                        continue;
                    }
                }
                // 如果资产价值大于原值则报错
                if (rowAssetValue.compareTo(originalval) > 0) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行,清理原值应该小于等于财务卡片资产原值。", "FaClearBillSubmitValidator_8", "fi-fa-opplugin"), rowIndex));
                    continue;
                }
                // 判断：如果该卡片本期间已经做过清理，则报错
                if (clearSameCards.contains("" + clearDateTime + orgId + realPk)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,该卡片已经在当期做过清理,同期限制做多次清理。", "FaClearBillSubmitValidator_9", "fi-fa-opplugin"), rowIndex));
                    continue;
                }

                // 判断拆分分录下卡片是否存在部分清理和全部清理的互斥情况
                if (rowAssetValue.compareTo(originalval) != 0) {
                    // 这一行是部分清理
                    if (realCardIdAndAmount.get(realPk) != null ) {
                        BigDecimal oneAmount = realCardIdAndAmount.get(realPk);
                        // Example: the same real card has a clear quantity of 3 in one book's row
                        // and 2 in another book's row, so the second row fails.
                        if(oneAmount.compareTo(rowClearValue) != 0) {
                            this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%s行,清理数量与另一个账簿对应卡片清理数量不一致。", "FaClearBillSubmitValidator_10", "fi-fa-opplugin"), rowIndex));
                            // This continue happens before isSameClear is updated, so a quantity
                            // mismatch leaves the card's recorded clear type unchanged.
                            continue;
                        }
                    } else {
                        realCardIdAndAmount.put(realPk, rowClearValue);
                    }
                    // A partial row is rejected if an earlier row for the same card was recorded
                    // as a full clear (true).
                    if (isSameClear.get(realPk) != null && isSameClear.get(realPk)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录为部分清理,与其他账簿清理的卡片不一致。", "FaClearBillSubmitValidator_11", "fi-fa-opplugin"), rowIndex));
                        continue;
                    } else {
                        isSameClear.put(realPk, false);
                    }
                } else {
                    // 这一行是全部清理
                    if (isSameClear.get(realPk) != null && !isSameClear.get(realPk)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录为完全清理,与其他账簿清理的卡片不一致。", "FaClearBillSubmitValidator_12", "fi-fa-opplugin"), rowIndex));
                        continue;
                    } else {
                        isSameClear.put(realPk, true);
                    }
                }
            }
        }
    }

    /**
     * 查询组织账簿当期内提交的、业务日期早于期间开始日期且影响折旧字段的变更单卡片编码
     */
    private Set<String> existChangeEffectBeginDepre(Set<Object> realIdSet, List<DynamicObject> assetBooks) {
        DynamicObject book = assetBooks.get(0);
        Object orgId = book.get("org");
        Date beginDate = book.getDate("begindate");
        Date endDate = book.getDate("enddate");
        QFilter[] filters = new QFilter[] {
                new QFilter("org","=", orgId),
                new QFilter("changedate", ">=", beginDate),
                new QFilter("changedate", "<=", endDate),
                new QFilter(Fa.dot("fieldentry", "isadjustdepre1"), "=", Boolean.TRUE),
                new QFilter(Fa.dot("fieldentry", "bizdate1"), "<", beginDate),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIdSet),
                new QFilter(Fa.dot("fieldentry", "field"), "in", ChangeBillStrategy.getDepreFieldSet())};
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "fieldentry.realcard1", filters);
        if(changeBills.isEmpty()) {
            return new HashSet<>(0);
        }

        List<Long> realCardIds = changeBills.stream().map(changeBill -> changeBill.getLong("fieldentry.realcard1")).collect(Collectors.toList());
        QFilter[] realCardFilter = new QFilter("id", "in", realCardIds).toArray();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "number", realCardFilter);

        return realCards.stream().map(realCard -> realCard.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 判断组织账簿期间范围内，有没有提交未来适用到下期折旧的变更单卡片
     */
    private Set<String> queryNextPeriodChangeCard(Set<Object> realIdSet, List<DynamicObject> assetBooks) {
        // Uses the first book's organisation and its begindate–enddate period.
        DynamicObject book = assetBooks.get(0);
        Object orgId = book.get("org");
        Date beginDate = book.getDate("begindate");
        Date endDate = book.getDate("enddate");
        // Selects change bills dated inside that period whose field entry adjusts depreciation,
        // has a business date after the period end, and targets one of the bill's real cards.
        QFilter[] filters = new QFilter[] {
                new QFilter("org","=", orgId),
                new QFilter("changedate", ">=", beginDate),
                new QFilter("changedate", "<=", endDate),
                new QFilter(Fa.dot("fieldentry", "isadjustdepre1"), "=", Boolean.TRUE),
                new QFilter(Fa.dot("fieldentry", "bizdate1"), ">", endDate),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIdSet)};
        // Returns one row per matching field entry, so the same card id can appear more than once.
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "fieldentry.realcard1", filters);
        if(changeBills.isEmpty()) {
            return new HashSet<>(0);
        }

        List<Long> realCardIds = changeBills.stream().map(changeBill -> changeBill.getLong("fieldentry.realcard1")).collect(Collectors.toList());
        QFilter[] realCardFilter = new QFilter("id", "in", realCardIds).toArray();
        // Card ids are turned into card numbers so the error message can show numbers the user
        // recognises.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "number", realCardFilter);

        // Collecting into a set removes repeated numbers. The result is empty when no change bill
        // matched.
        return realCards.stream().map(realCard -> realCard.getString("number")).collect(Collectors.toSet());
    }

    // 获取对应的账簿期间结束日期
    private Map<Long, Date> getEndDateAssbookByOrg(long orgId) {
        // Maps each depreciation use to its book's period end date. If two books share a
        // depreciation use, the later one overwrites the earlier.
        Map<Long, Date> result = new HashMap<>();
        // Uses getAllBookByOrg, unlike validate, which uses getAsstBooksByOrg to get its books.
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        for (DynamicObject assetbook : assetBooks) {
            Date endDate = assetbook.getDate("enddate");
            result.put(assetbook.getLong("depreuse"), endDate);
        }
        return result;
    }

    // 处置单存在，且处置单中每个分录对应的id等于清理分录id，分录被处置了
    private Boolean isDisposaled(Long entrysid) {
        // Looks for any disposal bill whose detail refers to this clearing entry id. One match is
        // enough to count the entry as disposed.
        DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal", "id,detail.clearbill",
                new QFilter[] {new QFilter("detail.clearbill.entrysid", "=", entrysid)});
        return null != disposal;
    }

}
