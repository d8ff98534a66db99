/*
 * Handles the submit operation for asset clearing bills, through framework hooks. It loads the
 * fields the checks need and registers four validators. Before the transaction it fills in card
 * master ids, clears valuations for the current period and recomputes the values on each bill.
 * Inside the transaction it updates the business status of the bill and of its cards.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description 资产清理单-提交操作
 */
public class FaClearBillSubmitOp extends AbstractBizCtrOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("detail_entry.fincard.period");
    fieldKeys.add("detail_entry.fincard.finaccountdate");
    // Every field of the bill entity is loaded, so that the validators and the value recalculation
    // can read any of them.
    fieldKeys.addAll(billEntityType.getAllFields().keySet());
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new FaClearBillSubmitValidator());
    e.addValidator(new FaClearBillAdjust2BizDateValidator());
    //校验字段必须对应的开关
    e.addValidator(new FaClearBillSubmitCompFieldValidator());
    // 是否自建
    e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    
    // Master ids are set from each row's card first, so the later steps work with current ids.
    FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
    
    // 清理当期的折旧估值
    FaClearBillOpUtils.clearPeriodValuation(e);

    for(DynamicObject dataEntity : e.getDataEntities()){
      // 保存资产清理单的原值、已提折旧、减值准备、累计折旧等值
      new FaClearBillSaveOp().resetValueClearBill(dataEntity);
    }
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // 改变单据以及卡片的业务状态
    FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, "detail_entry", "realcard");
    for(DynamicObject dataEntity : e.getDataEntities()){
      // After the status update for the whole batch, each bill's cards get a partial or full
      // clearing status.
      FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART,BizStatusEnum.CLEAR_ALL);
    }
  }
}
