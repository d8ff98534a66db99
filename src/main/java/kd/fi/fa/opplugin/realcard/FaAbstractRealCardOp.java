/*
 * Base operation for real cards. Besides the parent's validators it adds
 * FaRealCheckClearApplyValidator for the bill's entity type. Subclasses call setBaseInfoForAddNew
 * during the transaction so new cards get an id, a master id and a creator before they are saved.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaRealCheckClearApplyValidator;

/**
 * 实物卡片操作基类：被其他单据业务控制占用的卡片不允许操作；新增卡片补充主卡id和创建人。
 */
public class FaAbstractRealCardOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps the parent's validators alongside the added one.
        super.onAddValidators(e);
        e.addValidator(new FaRealCheckClearApplyValidator(billEntityType));
    }

    /** 新增（未入库）的卡片取得id，主卡id为自身id，创建人为当前用户。 */
    protected void setBaseInfoForAddNew(BeginOperationTransactionArgs e) {
        for (DynamicObject realCard : e.getDataEntities()) {
            // Cards loaded from the database keep their existing id, master id and creator.
            if (realCard.getDataEntityState().getFromDatabase()) {
                continue;
            }
            // An id already set on a new card is kept; only a zero id gets a fresh one from
            // t_fa_card_real. Either way the master id then equals the card's own id.
            if (realCard.getLong("id") == 0L) {
                realCard.set("id", DB.genLongIds("t_fa_card_real", 1)[0]);
            }
            realCard.set("masterid", realCard.getLong("id"));
            realCard.set("creator", ContextUtil.getUserId());
        }
    }
}
