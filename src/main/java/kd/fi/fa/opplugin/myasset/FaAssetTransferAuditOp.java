/*
 * Audits asset transfer bills. For each bill it builds, through AssetChangeDTO, one audited change
 * bill of the asset organisation that moves the transferred cards to the receiver and the
 * receiver's department, dated with the bill's business date. The change bill is saved, the
 * cards take the new use department and user, and they leave the transferring status.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.opplugin.changebill.AssetChangeDTO;
import kd.fi.fa.utils.FaOpQueryUtils;

/**
 * 资产卡片移交单审核插件：生成变更单，卡片移交给接收人
 */
public class FaAssetTransferAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(ContextUtil.getUserId(), "bos_user");
        for (DynamicObject bill : e.getDataEntities()) {
            AssetChangeDTO changeDTO = new AssetChangeDTO();
            changeDTO.setOrg(bill.getDynamicObject("assetorg"));
            changeDTO.setReceiver(bill.getDynamicObject("receiver"));
            changeDTO.setDept(bill.getDynamicObject("receiver_dpt"));
            changeDTO.setSrcNumber(bill.getString("billno"));
            changeDTO.setAlias(ResManager.loadKDString("资产移交单", "FaAssetTransferAuditOp_0", "fi-fa-opplugin"));
            changeDTO.setSourcetype("fa_asset_transfer");
            changeDTO.setSourceId((Long) bill.getPkValue());
            changeDTO.setCreator(user);
            changeDTO.setAuditor(user);
            for (DynamicObject entry : bill.getDynamicObjectCollection("assettransferentry")) {
                DynamicObject realCard = entry.getDynamicObject("realcard");
                changeDTO.addRealEntry(realCard);
                FaOpQueryUtils.queryFinCardList(Collections.singleton(realCard.getPkValue()), null)
                        .forEach(finCard -> changeDTO.addFinEntry(realCard, finCard));
                changeDTO.addEntry(realCard, null);
            }
            SaveServiceHelper.save(new DynamicObject[]{changeDTO.toChangeBill(bill.getDate("bizdate"))});
            for (DynamicObject entry : bill.getDynamicObjectCollection("assettransferentry")) {
                DynamicObject realCard = BusinessDataServiceHelper.loadSingle(entry.getLong("realcard_id"), "fa_card_real");
                realCard.set("headusedept", bill.getDynamicObject("receiver_dpt"));
                realCard.set("headuseperson", bill.getDynamicObject("receiver"));
                SaveServiceHelper.update(realCard);
            }
            FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "assettransferentry", "realcard", BizStatusEnum.READY, BizStatusEnum.TRANSFERING);
        }
    }
}
