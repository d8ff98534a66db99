/*
 * Validates an un-audit request for a batch of asset change bills and attaches error messages to
 * any bill that may not be reversed. Before the per-bill loop it loads, in one query, each asset
 * book's current period for every organisation in the batch, and it keeps a cache of voucher
 * lookups that later bills reuse. Each bill then goes through checks in order: source type, later
 * audited change bills on the same real cards, booking date against the book's current period,
 * real card status, card field values, and whether depreciation summaries already have vouchers.
 * Exceptions from any step are turned into an error on that bill, so the remaining bills are still
 * checked.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillUnAuditValidator extends AbstractValidator {
    private static Log log = LogFactory.getLog(FaChangeBillUnAuditValidator.class);
    public void validate() {

        // Collects the distinct organisation ids of the whole batch so the asset book query below
        // runs once rather than once per bill.
        Set<Long> affectDepreOrgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            affectDepreOrgIds.add(bill.getLong("org.id"));
        }

        // Keyed as "orgId_depreUseId", for example "100_2" for organisation 100 and depreciation
        // use 2, with that book's current period id as the value; read in the voucher check
        // further down.
        Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);

        QFilter orgFilter = new QFilter("org", "in", affectDepreOrgIds);

        DynamicObjectCollection assetBookList = QueryServiceHelper.query("fa_assetbook", "org,depreuse,curperiod",
                new QFilter[]{orgFilter});
        // If two books share the same organisation and depreciation use, the later row from the
        // query overwrites the earlier one.
        for (DynamicObject assetBook : assetBookList) {
            orgIdDepreUseIdCurPeriodId.put(assetBook.getLong("org") + "_" + assetBook.getLong("depreuse"),
                    assetBook.getLong("curperiod"));
        }

        // Keyed as "orgId_depreUseId_periodId" and shared across bills, so the voucher lookup for
        // a given key is done at most once per batch.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);

        // These message templates take %s placeholders and are filled per real card with
        // String.format, which is why they are loaded once outside the loop.
        String kdErrorStr6 = ResManager.loadKDString("资产编码[%s]存在未完成业务,不允许反审核，请执行完未完成业务后再试。",
                "AbstractFaChangeBillUnAuditValidator_6", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr8 = ResManager.loadKDString("资产编码[%s]当期存在后续实物变更,不允许反审核，若要进行反审核请先将后续实物变更反审核并删除后再试。",
                "AbstractFaChangeBillUnAuditValidator_8", "fi-fa-opplugin", new Object[0]);
        String kdErrorStr10 = ResManager.loadKDString("资产编码[%1$s]属性[%2$s]变更后值：%3$s与卡片中的值：%4$s不一致，请核对是否做了其它业务。",
                "AbstractFaChangeBillUnAuditValidator_10", "fi-fa-opplugin", new Object[0]);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Everything for one bill runs inside this try, so a failure in any query or helper
            // becomes an error on that bill only.
            try {
                OperateOption option = getOption();
                this.setOperationName(ResManager.loadKDString("反审核", "AbstractFaChangeBillUnAuditValidator_0",
                        "fi-fa-opplugin", new Object[0]));
                String sourceType = (String) dataEntity.getValue("sourcetype");
                // Bills with source type "1" or "4" are rejected unless the operation option
                // carries the variable allowDeleteAssetChange; only the presence of the variable
                // is checked, not its value.
                if (sourceType != null && sourceType.equals("1") && !option.containsVariable("allowDeleteAssetChange")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，移动端生成的变更单不允许反审核。",
                            "AbstractFaChangeBillUnAuditValidator_1", "fi-fa-opplugin", new Object[0]));
                } else if (sourceType != null && sourceType.equals("4") && !option.containsVariable(
                        "allowDeleteAssetChange")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。",
                            "AbstractFaChangeBillUnAuditValidator_11", "fi-fa-opplugin", new Object[0]));
                } else {
                    // Called before the other checks; any exception it throws ends this bill's
                    // checks and is reported by the catch below.
                    FaOpUtils.checkUndoOperable(dataEntity.getDataEntity(), this.getEntityKey(), "realentry");
                    boolean flag = true;

                    DynamicObjectCollection realEntries = (DynamicObjectCollection) dataEntity.getValue("realentry");
                    Set<Long> aftreals = new HashSet<>();
                    // Gathers the ids of the post-change real cards on this bill, used to find
                    // other bills that touched the same cards.
                    for (DynamicObject entry : realEntries) {
                        long aftReal = entry.getLong("aftrealcard_id");
                        aftreals.add(aftReal);
                    }
                    long orgId = ((DynamicObject) dataEntity.getValue("org")).getLong("id");
                    Date auditDate = (Date) dataEntity.getValue("auditdate");

                    // Looks for another fa_change_dept bill in the same organisation whose audit
                    // date is strictly later than this bill's and whose real entries reference any
                    // of these cards; such a bill has to be reversed first.
                    boolean existsAfterAuditBill = QueryServiceHelper.exists("fa_change_dept", new QFilter[]{
                            new QFilter("org", "=", orgId), new QFilter("auditdate", ">", auditDate),
                            new QFilter(Fa.dot("realentry", "realcard"), "in", aftreals)});
                    if (existsAfterAuditBill) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续审核的变更单。",
                                "AbstractFaChangeBillUnAuditValidator_2", "fi-fa-opplugin", new Object[0]));
                    } else {
                        // A non-empty result holds the names of books whose current period does
                        // not contain the change date, and it is appended after the caption with a
                        // colon.
                        String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "changedate");
                        if (!bookNames.isEmpty()) {
                            String msgCaption =
                                    ResManager.loadKDString("记账日期不在账簿当前期间。", "AbstractFaChangeBillUnAuditValidator_3", "fi-fa-opplugin",
                                            new Object[0]);
                            this.addErrorMessage(dataEntity, String.format("%s:%s", msgCaption, bookNames));
                        } else {
                            // The range check uses this organisation's book as returned by
                            // getAsstBookByOrg: the change date must fall on or between its begin
                            // and end dates. For example, with a period from the 1st to the 31st,
                            // a change date on the 31st passes, while one on the 1st of the next
                            // month fails the second test.
                            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                            Date changeDate = (Date) dataEntity.getValue("changedate");
                            Date maxBeginDate = (Date) mainBook.get("begindate");
                            Date minEndDate = (Date) mainBook.get("enddate");
                            if (changeDate.compareTo(maxBeginDate) < 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，记账日期早于当前期间。",
                                        "AbstractFaChangeBillUnAuditValidator_4", "fi-fa-opplugin", new Object[0]));
                                // Clearing flag only skips the card status check; the field
                                // comparison and the voucher check below still run for this bill.
                                flag = false;
                            } else if (minEndDate.compareTo(changeDate) < 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，记账日期晚于当前期间。",
                                        "AbstractFaChangeBillUnAuditValidator_5", "fi-fa-opplugin", new Object[0]));
                                flag = false;
                            }
                            //检查业务状态及是否后续变更
                            if (flag) {
                                // Reads bizstatus fresh from fa_card_real in one query for all
                                // post-change cards, instead of relying on the values loaded with
                                // the bill.
                                Set<Object> aftRealCard =
                                        realEntries.stream().map(v -> v.getDynamicObject("aftrealcard").getPkValue())
                                                .collect(Collectors.toSet());

                                DynamicObjectCollection queryRealCard = QueryServiceHelper.query("fa_card_real",
                                        Fa.comma("id", "bizstatus"),
                                        new QFilter[]{new QFilter("id", "in", aftRealCard)});

                                Map<Long, String> cardBizStatusMap = new HashMap<>(queryRealCard.size());
                                for (DynamicObject realCard : queryRealCard) {
                                    cardBizStatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
                                }

                                StringBuilder billErrMsgBd = new StringBuilder();
                                // Every card problem is appended to one builder, so a bill with
                                // several faulty cards gets a single combined error message.
                                for (DynamicObject changeEntry : realEntries) {
                                    Long realCardId = changeEntry.getDynamicObject("aftrealcard").getLong("id");
                                    String realCardNumber = changeEntry.getDynamicObject("aftrealcard").getString("number");
                                    String bizstatus = cardBizStatusMap.get(realCardId);
                                    boolean isbak = changeEntry.getDynamicObject("aftrealcard").getBoolean("isbak");
                                    // A card whose status is not READY, or that the query did not
                                    // return, gets only the unfinished business message; the
                                    // continue skips the isbak test for that card.
                                    if (!"READY".equals(bizstatus)) {
                                        billErrMsgBd.append(String.format(kdErrorStr6, realCardNumber));
                                        continue;
                                    }
                                    //判断后续单据是否已实施其它变更
                                    if (isbak) {
                                        billErrMsgBd.append(String.format(kdErrorStr8, realCardNumber));
                                    }
                                }
                                if (StringUtils.isNotEmpty(billErrMsgBd)) {
                                    this.addErrorMessage(dataEntity, billErrMsgBd.toString());
                                }
                            }
                            //检查卡片有值是否发生变更
                            DynamicObject bill = dataEntity.getDataEntity();
                            DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                            StringBuilder fieldErrMsgBd = new StringBuilder();
                            // Only rows whose field ChangeBillUtils.isPresetField accepts are
                            // compared; other rows are skipped.
                            for (DynamicObject bf : changeFieldEntry) {
                                DynamicObject realcard = bf.getDynamicObject("realcard1");
                                DynamicObject fincard = bf.getDynamicObject("fincard1");
                                String field = bf.getString("field");
                                if (!ChangeBillUtils.isPresetField(field)) {
                                    continue;
                                }
                                // The field name has the form "entity.property"; when the entity
                                // part is fa_card_real the real card is compared, otherwise the
                                // financial card. The property part looks up the property type on
                                // that card.
                                String[] split = field.split("\\.");
                                DynamicObject card = "fa_card_real".equals(split[0]) ? realcard : fincard;
                                int compare;
                                DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);
                                String number = realcard.getString("number");
                                String propDisplayName = prop.getDisplayName().getLocaleValue();
                                // Decimals are compared with compareTo, so values differing only
                                // in scale, such as 1.0 and 1.00, count as equal.
                                if (prop instanceof DecimalProp) {
                                    int value =
                                            card.getBigDecimal(split[1]).compareTo(bf.getBigDecimal("aftervalue"));
                                    if (value != 0) {
                                        fieldErrMsgBd.append(String.format(kdErrorStr10, number, propDisplayName,
                                                bf.getBigDecimal("aftervalue"), card.getBigDecimal(split[1])));
                                        continue;
                                    }
                                    continue;
                                }
                                if (prop instanceof BasedataProp) {
                                    // Basedata values are compared by id, with the stored
                                    // after-value read as a long.
                                    if (card.getLong(split[1] + "." + "id") != bf.getLong("aftervalue")) {
                                        fieldErrMsgBd.append(String.format(kdErrorStr10, number, propDisplayName,
                                                bf.getLong("aftervalue"), card.getLong(split[1] + "." + "id")));
                                        continue;
                                    }
                                    continue;
                                }
                                if (prop instanceof DateProp) {
                                    // Dates are compared with compareShortDate and formatted as
                                    // short dates for the message text. Property types other than
                                    // decimal, basedata and date are not compared.
                                    compare = DateUtil.compareShortDate(card.getDate(split[1]),
                                            bf.getDate("aftervalue"));
                                    if (compare != 0) {
                                        SimpleDateFormat format = DateUtil.getShortDate();
                                        fieldErrMsgBd.append(String.format(kdErrorStr10, number, propDisplayName,
                                                format.format(bf.getDate("aftervalue")),
                                                format.format(card.getDate(split[1]))));
                                    }
                                }
                            }
                            if (StringUtils.isNotEmpty(fieldErrMsgBd)) {
                                this.addErrorMessage(dataEntity, fieldErrMsgBd.toString());
                            }
                            //检查各折旧用途当前期间的折旧汇总是否已生成凭证
                            Set<Long> depreUseIdSet = new HashSet<>(3);
                            // Collects the distinct depreciation uses of the financial cards on
                            // the field rows; a bill with no field rows skips the voucher check.
                            for (DynamicObject bf : changeFieldEntry) {
                                long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                                depreUseIdSet.add(depreuseId);
                            }
                            for (Long depreUseId : depreUseIdSet) {
                                //账簿当前期间
                                Long curPeriodId = orgIdDepreUseIdCurPeriodId.get(orgId + "_" + depreUseId);
                                //按组织、折旧用途、期间缓存是否已生成凭证
                                StringBuilder sb = new StringBuilder();
                                // For example, organisation 100, depreciation use 2 and period 55
                                // give the key "100_2_55".
                                sb.append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId);
                                boolean isHasvoucher = false;
                                if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                                    isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
                                } else {
                                    // The result is cached whether true or false, so later bills
                                    // with the same key skip this lookup.
                                    isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, Boolean.FALSE);
                                    orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
                                }
                                if (isHasvoucher) {
                                    // The error is added once per depreciation use whose current
                                    // period already has a voucher, so one bill can receive the
                                    // same message more than once.
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaAssetBook_1",
                                                    "fi-fa-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A KDException already carries a readable message; any other exception is
                // reported with its full stack trace text.
                if (e instanceof KDException) {
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity, ExceptionUtils.getExceptionStackTraceMessage(e), ErrorLevel.Error);
                }
            }
        }
    }

}
