/*
 * Keeps the business-control isolation records of physical asset cards in step with bill
 * operations, inside the operation transaction. beginOperationTransaction first checks that the
 * bill entity is configured for exclusive clear-apply use, and it looks up which entry and field
 * hold the physical card. For each bill it then calls updateBizCtrForBillService, which gathers
 * the cards' masterids and picks a source and target bill pair by operation key before passing
 * them to FaBizCtrUtils.batchUpdateBizCtrForBill. On save and submit, the stored version of each
 * bill is processed before the incoming one.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaBizCtrUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 业务单据的操作-服务端插件基类（保存、提交、审核、反审核、删除）；
 * 用于处理有业务控制的单据，更新实物卡片的业务控制隔离数据。
 */
public class AbstractBizCtrOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * 使用目的-清理申请-专用
     */
    private static final String USEPURPOSE_CLEARAPPLY = "CLEARAPPLY_EXCLUSIVE";

    /**
     * Entry point for save, submit, audit, unaudit and delete. A bill whose entity has no
     * fa_card_bizctr_billset row with the clear-apply purpose is left untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // step1.未启用业务控制，不需要更新业务控制表头
        MainEntityType entityType = this.billEntityType;
        String curBillentityname = entityType.getName();
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("billentityname", "=", curBillentityname);
        filters[1] = new QFilter("usepurpose", "=", USEPURPOSE_CLEARAPPLY);
        // Only existence matters here: a missing config row means business control is off for this
        // entity, and the method returns without touching any card.
        DynamicObject oneBizctrBill = BusinessDataServiceHelper.loadSingleFromCache("fa_card_bizctr_billset", filters);
        if (oneBizctrBill == null) {
            return;
        }
        QFilter[] mappingFilters = new QFilter[1];
        mappingFilters[0] = new QFilter("billentityname", "=", curBillentityname);
        // Once control is on, the mapping row is required. Without it the card entry and field are
        // unknown, so the operation is aborted with a localized KDBizException that names the
        // entity.
        DynamicObject metaBillRealcardR = BusinessDataServiceHelper.loadSingleFromCache("fa_meta_bill_realcard_r", mappingFilters);
        if (metaBillRealcardR == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e\u6807\u8bc6[%s]\u6ca1\u6709\u914d\u7f6e\u5355\u636e\u5143\u6570\u636e\u5b9e\u7269\u57fa\u7840\u8d44\u6599\u5bf9\u5e94\u5173\u7cfb", "AbstractBizCtrOperationServicePlugIn_0", "fi-fa-opplugin", new Object[0]), curBillentityname));
        }
        // 实物的基础资料单据实体以及对应的实物单据字段标识
        String realEntityName = metaBillRealcardR.getString("realentity");
        String realFieldName = metaBillRealcardR.getString("realfield");
        // step2.单据操作标识
        // save-保存,submit-提交,delete-删除,audit-审核,unaudit-反审核;
        String operationKey = e.getOperationKey();
        // Stays null for operations other than save and submit, and the loop below checks this
        // before any lookup.
        Map<String, DynamicObject> billId2Bill = null;
        if (operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit")) {
            // 支持批量保存：查询保存前的单据内容
            DynamicObject[] bills = e.getDataEntities();
            // An empty batch has nothing to release or claim.
            if (bills == null || e.getDataEntities().length == 0) {
                return;
            }
            billId2Bill = new HashMap<>(FaUtils.getInitialCapacity43(bills.length));
            Object[] pkArray = Stream.of(bills).map(dataEntity -> dataEntity.getPkValue()).toArray();
            // Reads the bills as currently stored, before this save commits; new bills that are
            // not yet stored simply have no match. Keys are the pk plus a dot, so pk 1001 becomes
            // "1001.", and the lookup below builds the key the same way.
            DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(curBillentityname));
            for (DynamicObject oldBill : oldBills) {
                billId2Bill.put(oldBill.getPkValue() + ".", oldBill);
            }
        }
        // step3.单据级别循环-更新实物卡片的业务控制-隔离数据
        for (DynamicObject bill : e.getDataEntities()) {
            if ((operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit"))
                    && billId2Bill != null && billId2Bill.size() != 0) {
                DynamicObject oldBill = billId2Bill.get(bill.getPkValue() + ".");
                if (oldBill != null) {
                    // The stored version goes first, with isFromDB true, so the cards it
                    // referenced are handled as released from this bill before the incoming
                    // version is processed.
                    this.updateBizCtrForBillService(curBillentityname, oldBill, true, operationKey, realEntityName, realFieldName);
                }
            }
            // Every bill, new or existing, is also processed in its incoming form with isFromDB
            // false.
            this.updateBizCtrForBillService(curBillentityname, bill, false, operationKey, realEntityName, realFieldName);
        }
    }

    /**
     * 提取当前单据的实物卡片，更新实物卡片的业务控制信息；
     *
     * @param curBillentityname 当前单据实体标识
     * @param bill              业务单据实体
     * @param isFromDB          true-从数据库提取的保存前单据；false-当前操作的单据数据
     * @param operationKey      单据操作标识
     * @param realEntityName    实物的基础资料单据实体
     * @param realFieldName     实物单据字段标识
     */
    private void updateBizCtrForBillService(String curBillentityname, DynamicObject bill,
                                            boolean isFromDB, String operationKey, String realEntityName, String realFieldName) {
        // The primary key is cast to Long, so the bill entity must use a long key.
        Long curSourceId = (Long) bill.getPkValue();
        // 实物卡片的masterid集合
        Set<Long> rMasterIdSet = new HashSet<>(999);

        // 资产合并单：类型为1时收集转入实物卡片，并收集各行的转出实物卡片
        if ("fa_mergebill".equals(curBillentityname)) {
            for (DynamicObject parentEntry : bill.getDynamicObjectCollection("inentryentity")) {
                // The type check is per bill but sits inside the row loop. Only type "1" merge
                // bills contribute their incoming cards, while outgoing cards on every child row
                // are collected regardless of type.
                if ("1".equals(bill.getString("type"))) {
                    DynamicObject realCard = parentEntry.getDynamicObject("inrealcard");
                    if (null != realCard) {
                        rMasterIdSet.add(realCard.getLong("masterid"));
                    }
                }
                for (DynamicObject childEntry : parentEntry.getDynamicObjectCollection("outentryentity")) {
                    DynamicObject realCard = childEntry.getDynamicObject("outrealcard");
                    if (null != realCard) {
                        rMasterIdSet.add(realCard.getLong("masterid"));
                    }
                }
            }
        } else {
            // 其它单据：按配置的实物分录及字段收集实物卡片
            for (DynamicObject everyRow : bill.getDynamicObjectCollection(realEntityName)) {
                // 得到实物卡片
                DynamicObject realCard = everyRow.getDynamicObject(realFieldName);
                // 添加实物卡片的masterid
                if (null != realCard) {
                    rMasterIdSet.add(realCard.getLong("masterid"));
                }
            }
        }

        // 来源数据
        List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);
        // 结果数据
        Long toSourceId = curSourceId;
        String toSourceEntityName = curBillentityname;

        // 1.判断是否含有“之前”的业务单据信息（用于更新原有业务控制流水）
        boolean isForSaveData = operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit");
        // 1.1-提取保存前的来源数据
        if (isFromDB && isForSaveData) {
            // Old content moves control from this bill to the empty target (0, NOENTITYNAME),
            // which releases it.
            fromSourceList.add(new FaBizCtrSource(curSourceId, curBillentityname));
            toSourceId = 0L;
            toSourceEntityName = "NOENTITYNAME";
        }
        // 1.2-判断是否新增业务单据（含有结果数据）
        else if (!isFromDB && isForSaveData) {
            // New content moves control from the empty source to this bill.
            fromSourceList.add(new FaBizCtrSource(0L, "NOENTITYNAME"));
        }
        // 1.3-审核、删除：释放当前单据占用的业务控制
        else if (operationKey.equalsIgnoreCase("audit") || operationKey.equalsIgnoreCase("delete")) {
            // isFromDB is always false here, since stored versions are only loaded for save and
            // submit.
            fromSourceList.add(new FaBizCtrSource(curSourceId, curBillentityname));
            toSourceId = 0L;
            toSourceEntityName = "NOENTITYNAME";
        }
        // 1.4-反审核：重新由当前单据占用
        else if (operationKey.equalsIgnoreCase("unaudit")) {
            fromSourceList.add(new FaBizCtrSource(0L, "NOENTITYNAME"));
        }

        // 2.处理实物卡片的业务控制-隔离数据
        FaBizCtrUtils.batchUpdateBizCtrForBill(rMasterIdSet, fromSourceList, toSourceId, toSourceEntityName);
    }

}
