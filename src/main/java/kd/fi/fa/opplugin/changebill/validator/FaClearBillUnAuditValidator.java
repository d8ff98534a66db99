/*
 * Checks whether asset clear bills ("fa_clearbill") may be unaudited, adding an error message to
 * each bill that must not be. For each bill the checks run in a chain, and the first failing stage
 * ends that bill's checks: undo operability, reference by a clear restart bill, a generated
 * disposal bill, then the book period. A bill that passes these is checked for vouchered later
 * depreciation summaries, for values stored at clear time that no longer match the cards, and for
 * the cards' business status. If every card status passes, restrictions tied to the bill's clear
 * source follow. The option variables "ispatch", "unAuditFromLease" and "unAuditFromMerge" relax
 * some checks, and a per-org parameter is cached across the whole batch.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产清理单反审核校验
 */
public class FaClearBillUnAuditValidator extends AbstractValidator {
  /**
   * Fields read for the incoming real card in checkSrcDispatch_RealCardStatus, joined with commas
   * into the query's select list.
   */
  private static final String[] REAL_CARD_FIELDS_FOR_DepreData =
      new String[] { "id", "number", "billstatus" };

  @Override
  public void validate() {
    Map<String, String> variables = this.getOption().getVariables();
    // Only the exact string "true" marks an automatic dispatch; null or any other value is treated
    // as a manual unaudit.
    String isautodispatch = variables.get("ispatch");
    // Cache of the "enable_sum_mutil_voucher" parameter keyed by org id, so bills of the same org
    // in one batch read the parameter only once.
    Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(this.dataEntities.length);
    for (ExtendedDataEntity dataEntity : this.dataEntities) {

      try {
        // Any exception here is turned into an error on this bill, and the loop moves on to the
        // next bill without running the other checks.
        FaOpUtils.checkUndoOperable(dataEntity.getDataEntity(), "fa_clearbill", "detail_entry");
      } catch (Exception e) {
        this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
        continue;
      }

      // The nested if/else means each later check runs only when the earlier ones passed, so a
      // bill gets at most one error from this first chain.
      Boolean refFlag = checkRefBill(dataEntity.getDataEntity());
      String errStr;
      if (refFlag) {
        errStr = ResManager.loadKDString("该清理单已被清理重启单引用，不能反审核", "FaClearBillUnAuditValidator_0",
            "fi-fa-opplugin", new Object[0]);
        this.addMessage(dataEntity, errStr, ErrorLevel.Error);
      } else {
        Boolean disposal = checkDisposal(dataEntity.getDataEntity());
        if (disposal) {
          errStr = ResManager.loadKDString("单据已生成处置单，不能反审核！", "FaClearBillUnAuditValidator_7",
              "fi-fa-opplugin", new Object[0]);
          this.addMessage(dataEntity, errStr, ErrorLevel.Error);
        } else {
          // An empty result means every book of the org has the clear date in its current period;
          // otherwise it holds the book names to list in the message.
          String bookNames =
              FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "cleardate");
          String msgCaption;
          if (!bookNames.isEmpty()) {
            msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaClearBillUnAuditValidator_1",
                "fi-fa-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity,
                String.format("%s:%s。", msgCaption, bookNames));
          } else {
            boolean enableSumMutilVoucher = false;
            Long orgId = dataEntity.getDataEntity().getLong("org.id");
            if (orgId2SumMutilVou.get(orgId) != null) {
              enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
              enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher",
                  orgId, false);
              orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }

            // The period filter depends on the voucher parameter. For example, with clear period
            // id 5, an enabled parameter selects summaries with period id > 5, and a disabled one
            // selects id >= 5, so the clear period itself counts.
            QFilter orgFilter = new QFilter("org.id", "=",
                dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
            QFilter periodFilter = new QFilter("period.id", ">", dataEntity.getDataEntity()
                .getDynamicObject("clearperiod").getLong("id"));
            if (!enableSumMutilVoucher) {
              periodFilter = new QFilter("period.id", ">=", dataEntity.getDataEntity()
                  .getDynamicObject("clearperiod").getLong("id"));
            }

            DynamicObjectCollection depreSumList =
                QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] { orgFilter, periodFilter });
            Set<Object> depreSumIdSet = new HashSet<>(16);
            for (DynamicObject depreSum : depreSumList) {
              depreSumIdSet.add(depreSum.get("id"));
            }

            // The size check keeps hashVouncher from being called with an empty id set.
            if ((depreSumIdSet.size() > 0) && (FaDepreUtil.hashVouncher(depreSumIdSet))) {
              this.addMessage(dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。",
                  "FaAssetBook_1", "fi-fa-opplugin", new Object[0]));
            }

            // Runs whether or not the voucher check above added a message, so value mismatches are
            // reported alongside it.
            clearCompFieldValues(dataEntity);
            DynamicObjectCollection realEntries =
                dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry");
            boolean hasError = false;
            for (DynamicObject changeEntry : realEntries) {
              String bizstatus =
                  (String) changeEntry.getDynamicObject("realcard").get("bizstatus");
              String realCardNumber = changeEntry.getDynamicObject("realcard").getString("number");
              // Fails unless the card is READY or DELETE, or is DISPATCH while "ispatch" is
              // "true". For example, a DISPATCH card with "ispatch" absent is an error, while the
              // same card with "ispatch" = "true" passes.
              if (!"READY".equals(bizstatus) && !"DELETE".equals(bizstatus)
                  && ((isautodispatch == null) || (!isautodispatch.equals("true"))
                      || (!"DISPATCH".equals(bizstatus)))) {
                hasError = true;
                this.addMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("资产编码[%s]存在未完成业务,不允许反审核，请执行完未完成业务后再试。",
                            "FaClearBillUnAuditValidator_2", "fi-fa-opplugin", new Object[0]),
                        realCardNumber),
                    ErrorLevel.Error);
              }
            }
            // Source-based checks run only when every entry passed the card status check above.
            if (!hasError) {
              DynamicObject clearBill = dataEntity.getDataEntity();
              long srcBillId = clearBill.getLong("srcbill");
              String clearsource = clearBill.getString("clearsource");

              // A dispatch-generated clear bill may be unaudited only by an automatic dispatch.
              if ((clearsource.equals(FaClearSourceEnum.DISPATCH.name()))
                  && ((isautodispatch == null) || (!isautodispatch.equals("true")))) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("该清理单是由调拨产生，不能反审核。",
                        "FaClearBillUnAuditValidator_5", "fi-fa-opplugin", new Object[0]),
                    ErrorLevel.Error);
              }

              // Only the presence of the "unAuditFromLease" key matters here, not its value; the
              // same holds for "unAuditFromMerge" below.
              if ((FaClearSourceEnum.LEASE_TERMINATION.name().equals(clearsource))
                  && (!variables.containsKey("unAuditFromLease"))) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("该清理单是由租赁终止产生，不能反审核。",
                        "FaClearBillUnAuditValidator_6", "fi-fa-opplugin", new Object[0]));
              }

              if ((FaClearSourceEnum.MERGE.name().equals(clearsource))
                  && (!variables.containsKey("unAuditFromMerge"))) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("资产合并产生的清理单不允许反审核！",
                        "FaClearBillUnAuditValidator_8", "fi-fa-opplugin", new Object[0]));
              }

              // Does nothing unless the source is DISPATCH.
              checkSrcDispatch_RealCardStatus(dataEntity, srcBillId, clearsource);
            }
          }
        }
      }
    }
  }

  /**
   * Compares the values stored on each entry at clear time ("compfieldsv") with the current real
   * and financial card values, adding a message per mismatch so that changes made to the cards
   * since the clear are caught. For a full clear the stored values must equal the card values
   * directly. For a partial clear the card keeps only the remainder, so the cleared amounts are
   * added back before comparing.
   */
  private void clearCompFieldValues(ExtendedDataEntity dataEntity) {
    DynamicObject bill = dataEntity.getDataEntity();
    DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
    for (DynamicObject clearEntryEntity : clearEntries) {
      String isclearall = clearEntryEntity.getString("isclearall");
      BigDecimal assetqty = clearEntryEntity.getBigDecimal("assetqty");
      BigDecimal qty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");
      String compfieldsv = clearEntryEntity.getString("compfieldsv");
      CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
      BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
      BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
      BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");

      String number = clearEntryEntity.getString("realcard.number");
      // "1" marks a full clear; any other value takes the partial-clear branch.
      if (isclearall.equals("1")) {
        // 清理全部
        if (assetqty.compareTo(qty_db) != 0) {
          this.addMessage(dataEntity, String.format(ResManager.loadKDString(
              "卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_6",
              "fi-fa-opplugin", new Object[0]),
              number, assetqty, qty_db));
        }
        // Value checks apply only when the stored values parse to a non-null object with style
        // "S1"; otherwise only the quantity is checked.
        if ((compFieldsValuesPo != null) && (compFieldsValuesPo.getStyle().equals("S1"))) {
          BigDecimal originalval = compFieldsValuesPo.getOriginalval();
          BigDecimal decval = compFieldsValuesPo.getDecval();
          BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
          // The else-if chain reports at most one value mismatch per entry, checked in the order
          // original value, residual value, impairment.
          if (originalval.compareTo(originalval_db) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_7",
                "fi-fa-opplugin", new Object[0]),
                number, originalval, originalval_db));
          } else if (preresidualval.compareTo(preresidualval_db) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_8",
                "fi-fa-opplugin", new Object[0]),
                number, preresidualval, preresidualval_db));
          } else if (decval.compareTo(decval_db) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_9",
                "fi-fa-opplugin", new Object[0]),
                number, decval, decval_db));
          }
        }

      } else {
        // 部分清理
        BigDecimal clearqty = clearEntryEntity.getBigDecimal("clearqty");
        // A card with quantity 1 must still be 1 with a clear quantity of 1. For example, assetqty
        // 1, clearqty 1 and card amount 1 pass, while a card amount of 0 fails, and the message
        // shows clearqty.
        if (assetqty.compareTo(BigDecimal.ONE) == 0) {
          if ((clearqty.compareTo(BigDecimal.ONE) != 0) || (qty_db.compareTo(BigDecimal.ONE) != 0)) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_6",
                "fi-fa-opplugin", new Object[0]),
                number, clearqty, qty_db));
          }
        }
        // For larger quantities the card's remaining amount plus the cleared quantity must rebuild
        // the stored quantity. For example, assetqty 10 with clearqty 3 needs a card amount of 7.
        if (assetqty.compareTo(BigDecimal.ONE) > 0) {
          if (assetqty.compareTo(clearqty.add(qty_db)) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_6",
                "fi-fa-opplugin", new Object[0]),
                number, assetqty, clearqty.add(qty_db)));
          }
        }
        if ((compFieldsValuesPo != null) && (compFieldsValuesPo.getStyle().equals("S1"))) {
          BigDecimal originalval = compFieldsValuesPo.getOriginalval();
          BigDecimal decval = compFieldsValuesPo.getDecval();
          BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
          BigDecimal clearassetvalue = clearEntryEntity.getBigDecimal("assetvalue");
          BigDecimal cleardecval = clearEntryEntity.getBigDecimal("decval");
          BigDecimal clearpreresidualval = clearEntryEntity.getBigDecimal("preresidualval");
          // Adds back the cleared amount. For example, a stored original value of 1000 matches a
          // current card value of 600 plus a cleared asset value of 400.
          if (originalval.compareTo(originalval_db.add(clearassetvalue)) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_7",
                "fi-fa-opplugin", new Object[0]),
                number, originalval, originalval_db.add(clearassetvalue)));
          } else if (preresidualval.compareTo(preresidualval_db.add(clearpreresidualval)) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_8",
                "fi-fa-opplugin", new Object[0]),
                number, preresidualval,
                    preresidualval_db.add(clearpreresidualval)));
          } else if (decval.compareTo(decval_db.add(cleardecval)) != 0) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "卡片[%1$s]清理后减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditOp_9",
                "fi-fa-opplugin", new Object[0]),
                number, decval, decval_db.add(cleardecval)));
          }
        }
      }
    }
  }

  /**
   * Returns true when any clear restart bill has an entry whose clearBillId equals this bill's
   * primary key.
   */
  Boolean checkRefBill(DynamicObject billDy) {
    QFilter filter =
        new QFilter(Fa.dot("detail_entry", "clearBillId"), "=", billDy.getPkValue());
    return QueryServiceHelper.exists("fa_clearrestartbill", filter.toArray());
  }

  /**
   * Reads this bill's rows with a flat query, where each row carries one "detail_entry" value. It
   * collects those values, then reports whether any disposal bill has a detail row whose
   * "clearbill.id" is among them.
   */
  private Boolean checkDisposal(DynamicObject billDy) {
    Set<Long> entryIds = new HashSet<>(10);
    DynamicObjectCollection clearEntrys = QueryServiceHelper.query("fa_clearbill", "id,detail_entry",
        new QFilter[] { new QFilter("id", "=", billDy.getPkValue()) });
    if (clearEntrys.size() > 0) {
      for (DynamicObject clearEntry : clearEntrys) {
        entryIds.add(clearEntry.getLong("detail_entry"));
      }
    }
    QFilter filter = new QFilter(Fa.dot("detail", "clearbill.id"), "in", entryIds);
    return QueryServiceHelper.exists("fa_disposal", filter.toArray());
  }

  /**
   * Applies only to dispatch-sourced bills. It finds a real card created by the dispatch, matched
   * on srcbillid equal to the dispatch bill id and sourceflag DISPATCH, and blocks the unaudit
   * when that card is already audited.
   */
  private void checkSrcDispatch_RealCardStatus(ExtendedDataEntity dataEntity, long dispatchBillId,
      String clearsource) {

    if (!clearsource.equals(FaClearSourceEnum.DISPATCH.name())) {
      return;
    }
    // 查询调入实物卡片信息
    QFilter srcBillIdFilter = new QFilter("srcbillid", "=", dispatchBillId);
    QFilter sourceFlagFilter =
        new QFilter("sourceflag", "=", SourceFlagEnum.DISPATCH.name());
    QFilter[] selectCardRealFilter = { srcBillIdFilter, sourceFlagFilter };
    // queryOne returns a single matching card; if none exists there is nothing to check, and the
    // method returns without a message.
    DynamicObject cardReal = QueryServiceHelper.queryOne("fa_card_real",
        Fa.join(REAL_CARD_FIELDS_FOR_DepreData, ","), selectCardRealFilter);
    if (cardReal == null) {
      return;
    }

    String cardRealNumber = cardReal.getString("number");
    String cardRealStatus = cardReal.getString("billstatus");
    // BillStatus C is the audited state named in the message below.
    if (cardRealStatus.equals(BillStatus.C.name())) {
      String msgCaption = String.format(
          ResManager.loadKDString(
              "调拨生成的清理单，对应的调入方实物卡片【%s】是已审核状态，不允许反审核",
              "FaClearBillUnAuditValidator_4", "fi-fa-business", new Object[0]),
          cardRealNumber);
      this.addErrorMessage(dataEntity, msgCaption);
    }
  }
}
