/*
 * Checks imported financial cards whose real card came from a lease contract or an initial lease
 * contract. Only entities that have an "isimport" property set to true are checked. An imported
 * lease card with a non-zero original amount is rejected. A new lease card is rejected outright,
 * with a message that depends on its source. An edited lease card is queued by id, and after the
 * loop one query loads the stored values so each queued card can be compared with the values being
 * saved.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 校验租赁合同下推的财务卡片保存规则
 */
public class LeasePushCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Keyed by card id so that every edited lease card can be compared against stored values
        // with a single query after the loop; a repeated id keeps only the last entity.
        Map<Long, ExtendedDataEntity> idToFin = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();
            // The containsProperty guard keeps entity types without an "isimport" field out of
            // getBoolean; cards that were not imported get no checks from this validator.
            if (finCard.containsProperty("isimport") && finCard.getBoolean("isimport")) {
                // 导入的校验
                String realCardSourceFlag = finCard.getDynamicObject("realcard").getString("sourceflag");
                // True only when the real card's source flag equals one of the two lease enum
                // names; a null flag gives false because equals is called on the enum name.
                boolean card4Lease = SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag);
                if (card4Lease) {
                    // compareTo ignores scale, so 0 and 0.00 both pass and only a real non-zero
                    // amount such as 5.00 raises the error; this check runs for both new and
                    // edited cards.
                    if (finCard.getBigDecimal("originalamount").compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("来源于租赁合同的卡片不能导入原币。", "LeasePushCardValidator_11", "fi-fa-opplugin"));
                    }
                }
                // False means the import creates a new card, and true means it overwrites a stored
                // one; this choice decides between outright rejection and field comparison.
                boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
                if (!fromDatabase) {
                    // 新增的校验
                    if (card4Lease) {
                        if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成。", "LeasePushCardValidator_0", "fi-fa-opplugin"));
                        } else {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入。", "LeasePushCardValidator_1", "fi-fa-opplugin"));
                        }
                    }
                } else{
                    // 编辑的时候，才需要校验
                    if (card4Lease) {
                        // Only edited cards from a lease source are queued; edited cards from
                        // other sources get no comparison.
                        idToFin.put(finCard.getLong("id"), dataEntity);
                    }
                }
            }
        }

        // The query is skipped when nothing was queued, which also avoids an empty "in" filter.
        if (!idToFin.isEmpty()) {
            Set<Long> finCardIds = idToFin.keySet();
            // 查询已保存财务卡片的原值、预计使用期间等字段
            String queryField = String.join(",", "id", "originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre",  Fa.dot("depreuse", "id"));
            // Stored values are read by id; a queued id with no stored row produces no row here,
            // so that card is not compared.
            DynamicObjectCollection finCardByData = QueryServiceHelper.query("fa_card_fin", queryField, new QFilter[]{new QFilter("id", "in", finCardIds)});
            // 判断原值、预计使用期间等是否有变化
            for (DynamicObject finCard4DB : finCardByData) {
                long finCardId = finCard4DB.getLong("id");
                // Each row's id came from the filter keys, so this lookup finds the queued entity.
                ExtendedDataEntity dataEntity = idToFin.get(finCardId);
                DynamicObject saveFinCard = dataEntity.getDataEntity();

                String realCardSourceFlag = saveFinCard.getDynamicObject("realcard").getString("sourceflag");
                // Initial-lease cards lock six fields: original value, expected usage periods,
                // depreciated periods, accumulated depreciation, year-to-date depreciation and
                // depreciation use; each differing field adds its own error.
                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                    if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片资产原值不能修改。\r\n", "LeasePushCardValidator_2", "fi-fa-opplugin"));
                    }
                    if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片预计使用期间不能修改。\r\n", "LeasePushCardValidator_3", "fi-fa-opplugin"));
                    }
                    if (finCard4DB.getBigDecimal("depredamount").compareTo(saveFinCard.getBigDecimal("depredamount")) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片已折旧期间不能修改。\r\n", "LeasePushCardValidator_4", "fi-fa-opplugin"));
                    }

                    if (finCard4DB.getBigDecimal("accumdepre").compareTo(saveFinCard.getBigDecimal("accumdepre")) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片累计折旧不能修改。\r\n", "LeasePushCardValidator_5", "fi-fa-opplugin"));
                    }

                    if (finCard4DB.getBigDecimal("addupyeardepre").compareTo(saveFinCard.getBigDecimal("addupyeardepre")) != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片本年累计折旧不能修改。\r\n", "LeasePushCardValidator_6", "fi-fa-opplugin"));
                    }

                    if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片折旧用途不能修改。\r\n", "LeasePushCardValidator_7", "fi-fa-opplugin"));
                    }
                    // Skipping the ordinary lease checks below keeps an initial-lease card from
                    // getting the same fault reported twice.
                    continue;
                }

                // Ordinary lease-contract cards lock only original value, expected usage periods
                // and depreciation use.
                if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同下推的财务卡片资产原值不能修改。\r\n", "LeasePushCardValidator_8", "fi-fa-opplugin"));
                }
                if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同下推的财务卡片预计使用期间不能修改。\r\n", "LeasePushCardValidator_9", "fi-fa-opplugin"));
                }
                if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同下推的财务卡片折旧用途不能修改。\r\n", "LeasePushCardValidator_10", "fi-fa-opplugin"));
                }
            }
        }
    }
}
