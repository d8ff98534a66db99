/*
 * Holds a static check that a finance card's source lease contract has change bills; it reads the
 * card's real card and queries fa_lease_change_bill.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务卡片操作的共用判断。
 */
public class FaFinCardOperationPlugin {

    /** 卡片的上游租赁合同（实物卡片的来源单据为租赁合同或初始化租赁合同）存在租赁变更单。 */
    public static boolean existLeaseChangeBill(DynamicObject finCard) {
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        String srcEntity = realCard == null ? null : realCard.getString("srcbillentityname");
        // The source entity is tested first, so a card with no real card, or one not made from a
        // contract, returns false without any query.
        return ("fa_lease_contract".equals(srcEntity) || "fa_lease_contract_init".equals(srcEntity))
                && QueryServiceHelper.exists("fa_lease_change_bill", new QFilter[]{new QFilter("leasecontract", "=", realCard.getLong("srcbillid"))});
    }
}
