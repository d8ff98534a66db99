/*
 * Checks asset clearing bills before they are saved, one bill at a time. The order is: detail rows
 * exist, the organization has asset books, the clearing date falls in their current period, each
 * row's card and business date, the asset book settings, later depreciation adjustments, finance
 * cards still present, and whether the cards can be operated on. Problems found with the books or
 * the clearing date, and a row without a card, throw KDBizException, which ends the whole
 * validation. Most other problems are recorded against the bill. Three checks record a message and
 * skip the rest of that bill's checks; the next bill in the batch is then checked.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillSaveValidator extends AbstractValidator{

  @Override
  public void validate() {
    bills: for(ExtendedDataEntity dataEntity : this.dataEntities){
      // An empty entry list is recorded as an error, but checking goes on; the row loop then does
      // nothing, and the finance card check further down finds no rows.
      int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry").size();
      if(entrySize == 0){
        this.addErrorMessage(dataEntity, ResManager
            .loadKDString("清理单的分录为空。", "FaClearBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
      }

      DynamicObject bill = dataEntity.getDataEntity();
      long orgId = bill.getLong("org_id");
      Date clearDate = bill.getDate("cleardate");

      List<DynamicObject> assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
      if (assetBooks.isEmpty()){
        throw new KDBizException(ResManager.loadKDString("没有对应账簿,不能操作", "FaCardOperationPlugin_17", "fi-fa-opplugin", new Object[0]));
      }
      boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);
      if(!iscurr){
        throw new KDBizException(ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
            "FaClearBillSubmitValidator_0", "fi-fa-opplugin", new Object[]{}));
      }

      // 清理单当前期间
      long clearPeriod = assetBooks.get(0).getLong("curperiod");

      //记录行号，用于提示
      int rowIndex = 0;
      // Built once per bill and looked up per row by the row's depreciation use id.
      Map<Long, Date> endDates = getEndDateAssbookByOrg(orgId);
      for (DynamicObject everyRow:bill.getDynamicObjectCollection("detail_entry")){
        // Counted from 1 so that messages match the row numbers the user sees.
        rowIndex++;
        DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
        if (realCardObj == null) {
          throw new KDBizException(String.format(ResManager.loadKDString("第%s行,卡片不存在，请先检查数据。",
                  "FaClearBillSubmitValidator_17", "fi-fa-opplugin",new Object[0]),
              rowIndex));
        }
        Date realAccountDate = realCardObj.getDate("realaccountdate");
        Date bizDate = everyRow.getDate("bizdate");
        long depreuseId = everyRow.getLong(Fa.id("depreuse"));
        //财务卡片
        DynamicObject finCard = everyRow.getDynamicObject("fincard");
        // Skipping here means the date checks never run for a row without a finance card.
        if (finCard == null) {
          // 财务卡片缺失由下方的检查提示
          continue;
        }
        long addPeriod = finCard.getLong("period_id");
        long cardBizPeriod = finCard.getLong("bizperiod_id");
        // A row counts as a full clearing only when isclearall is the string "1"; null or any
        // other value means a partial clearing.
        boolean clearAll = "1".equals(everyRow.getString("isclearall"));
        Date finaccountdate = finCard.getDate("finaccountdate");
        // The card's period equals its business period, so the card was added in that period; if
        // that is also the clearing period, only a full clearing is allowed, and the date checks
        // for the row are skipped.
        if (addPeriod == cardBizPeriod) {//新增当期
          if(clearPeriod == addPeriod && !clearAll){//新增当期只能做全部清理
            addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,卡片新增当期不能做部分清理。",
                    "FaClearBillSubmitValidator_14", "fi-fa-opplugin",new Object[0]),
                rowIndex));
            continue;
          }
        }

        // The branches run in order and report only the first failure for each row. For example, a
        // business date earlier than both the enable date and the finance entry date gives only
        // the enable date message.
        if(bizDate == null){
          addErrorMessage(dataEntity, String.format(ResManager
                  .loadKDString("第%s行,业务日期不能为空。", "FaClearBillSubmitValidator_3", "fi-fa-opplugin",
                      new Object[0]),
              rowIndex));
        }else if(DateUtil.compareShortDate(bizDate, realAccountDate) < 0){
          addErrorMessage(dataEntity, String.format(ResManager
                  .loadKDString("第%s行,业务日期不能小于启用日期。", "FaClearBillSubmitValidator_4", "fi-fa-opplugin",
                      new Object[0]),
              rowIndex));
        }else if(DateUtil.compareShortDate(bizDate, finaccountdate) < 0){
          addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,业务日期不能小于财务入账日期。",
                  "FaClearBillSubmitValidator_15", "fi-fa-opplugin",new Object[0]),
              rowIndex));
        }else{
          // Found by the row's depreciation use; a depreciation use with no book gives a null end
          // date here.
          Date endDate = endDates.get(depreuseId);
          if(DateUtil.compareShortDate(bizDate, endDate) > 0){
            addErrorMessage(dataEntity, String.format(ResManager
                    .loadKDString("第%s行,业务日期不能大于当前期间结束日期。", "FaClearBillSubmitValidator_5",
                        "fi-fa-opplugin", new Object[0]),
                rowIndex));
          }
        }
      }
      //资产参数是否维护
      DynamicObject org = (DynamicObject) dataEntity.getValue("org");
      // A non-null string means the asset settings for the organization are incomplete, and that
      // text becomes the error.
      String errorMsg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
      if (errorMsg != null) {
        addMessage(dataEntity, errorMsg, ErrorLevel.Error);
        continue;
      }

      //清理分摊期间后续折旧调整
      Map<String, Date> checkResult = ClearBillGeneratorHelper.getCardDepReAdjust(bill);
      // The depreciation adjustment check runs only when the helper finds cards with adjustments;
      // an empty string from the second helper means the check passed.
      if(!checkResult.isEmpty()) {
        //清理期间不能再有折旧调整
        String result = ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, checkResult);
        if (!result.isEmpty()) {
          addMessage(dataEntity, result);
          continue;
        }
      }

      // 检查财务卡片数据是否变化
      DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
      // Finance cards are gathered again for every row, since the row loop skipped rows without
      // one and left them to this check.
      List<DynamicObject> finCards = clearEntries.stream().map((v) -> v.getDynamicObject("fincard")).collect(Collectors.toList());
      for(DynamicObject finCard : finCards){
        if(finCard == null){
          addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单","FaClearBillSaveValidator_1",
                  "fi-fa-opplugin",new Object[0]));
          continue bills;
        }
      }

      try{
        // This signals failure by throwing, and the exception text is turned into an error on the
        // bill, so a failure here does not stop the other bills.
        FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard.masterid","fa_clearbill");
      }catch (Exception ex) {
        addMessage(dataEntity, ex.getMessage(),ErrorLevel.Error);
      }

    }

  }
  /**
   * @return key-depreuseid，value-结束日期
   */
  private Map<Long,Date> getEndDateAssbookByOrg(long orgId){

    // Maps each depreciation use to its book's end date; if two books share a depreciation use,
    // the later one overwrites the earlier.
    Map<Long,Date> result=new HashMap<>();
    DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
    for(DynamicObject assetbook:assetBooks){
      // 结束日期
      Date endDate = assetbook.getDate("enddate");
      result.put(assetbook.getLong("depreuse"), endDate);
    }
    return result;
  }

}
