/*
 * Operation plugin for initial asset cards. On "assetcardinitsave", a validator rejects a card
 * when its org already has an asset book with status "C"; a clear-apply validator and a
 * backup-data validator are also added. Before that save runs, each card is marked status C, ready
 * and initial. Cards that did not come from a lease-contract init are flagged INITIAL, and the
 * lease-contract cards are linked through FaRealCardSaveOp instead. Inside the transaction, a
 * masterid of 0 takes the card's own id at the start, and financial cards are copied for the saved
 * card ids at the end.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.opplugin.FaRealCheckClearApplyValidator;
import kd.fi.fa.opplugin.realcard.FaRealCardSaveOp;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 初始化资产卡片OP
 *
 */
public class FaAssetCardInitOperationPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FaAssetCardInitOperationPlugin.class);

    /**
     * 操作属性准备事件。
     *
     * @param e 操作属性准备事件参数。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // org is loaded so the validator can read org_id.
        fieldKeys.add("org");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // masterid is filled after the parent's handling, inside the transaction.
        setMasterId(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collecting into a set drops duplicate ids, and cards without an id are skipped.
        Set<Object> realIds = new HashSet<>(dataEntities.length);
        for (DynamicObject assetCard : dataEntities) {
            Object realCardId = assetCard.get("id");
            if (realCardId != null) {
                realIds.add(realCardId);
            }
        }
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        // Only the collected real card ids vary between calls; the other arguments are fixed as
        // shown.
        fCardDao.copyFinCards(0L, 0L, realIds.toArray(), null, null, null);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operateName = e.getOperationKey();
        // Only the init-save key changes the data. Other operation keys pass through untouched.
        if ("assetcardinitsave".equals(operateName)){
            DynamicObject[] dynamicObjects = e.getDataEntities();
            Set<DynamicObject> srcEntityName4InitLease = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dataEntity : dynamicObjects){
                // Status, business status and the initial flag are overwritten regardless of the
                // values the card arrived with.
                dataEntity.set("billstatus", BillStatus.C.toString());
                dataEntity.set("bizstatus", BizStatusEnum.READY);
                dataEntity.set("initialcard", Boolean.TRUE);
                Object srcBillEntityName = dataEntity.get("srcbillentityname");
                // Cards from fa_lease_contract_init keep their existing source flag and are
                // gathered for linking to their lease contract.
                if(! "fa_lease_contract_init".equals(srcBillEntityName)) {
                    dataEntity.set("sourceflag", SourceFlagEnum.INITIAL);
                }else {
                    srcEntityName4InitLease.add(dataEntity);
                }
            }
            // The lease link call runs only when at least one lease-init card is present.
            if(! srcEntityName4InitLease.isEmpty()){
                FaRealCardSaveOp.addLeaseContractLinkRealCard(srcEntityName4InitLease, "fa_asset_card");
            }
        }
    }

    /**
     * 操作校验服务插件可以新增新的校验器，可以通过事件检查操作中校验器（IValidator的实现类）集合，并新增自定义的校验器，
     * 对于重载此事件添加自定义的校验器，请注意在super.onAddValidators之后添加。
     * 用户可以清除操作中已有的校验器，也可以只调用父类方法不加任何校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String operateName = getOperateKey();
                // Caches the lookup result per org id string, so fa_assetbook is queried once per
                // org in a run. For example, 10 cards spread over 2 orgs cause 2 exists queries.
                Map<String, Boolean> org2HasEndInitBook = new HashMap<>();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject realCardObj = extendedDataEntity.getDataEntity();
                    // Only "assetcardinitsave" is checked; every other operation key adds no error
                    // here.
                    switch (operateName){
                        case "assetcardinitsave" :
                            String orgIdStr = realCardObj.getString("org_id");
                            Long orgId = realCardObj.getLong("org_id");
                            // 如果该组织已有结束初始化的账簿，不能再操作
                            Boolean hasEndInitBook = org2HasEndInitBook.get(orgIdStr);
                            if(hasEndInitBook == null){
                                QFilter filterOrg = new QFilter("org.id", "=", orgId);
                                QFilter filterEnable = new QFilter("status", "=", "C");
                                // true when the org has at least one asset book with status "C".
                                boolean isHasEndInitBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterOrg,filterEnable});
                                org2HasEndInitBook.put(orgIdStr, isHasEndInitBook);
                                hasEndInitBook = isHasEndInitBook;
                            }
                            if(hasEndInitBook){
                                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("已有对应账簿已结束初始化,不能操作。","FaIntialRealCardOperationPlugin_0","fi-fa-opplugin", new Object[0] ));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // billEntityType comes from the parent plugin and tells the clear-apply validator which
        // entity is being operated on.
        e.addValidator(new FaRealCheckClearApplyValidator(billEntityType));
        e.addValidator(new FaAssetCardInitBackupDataValidator());
    }


    protected void setMasterId(BeginOperationTransactionArgs e) {
        List<DynamicObject> cards = FaOpUtils.getDataEntities(e);
        for (DynamicObject card : cards) {
            long master = card.getLong("masterid");
            // A card with masterid 0 becomes its own master. For example, id 1001 with masterid 0
            // gets masterid 1001, while a non-zero masterid is kept.
            if (0 == master) {
                card.set("masterid", card.getLong("id"));
            }
        }
    }
}
