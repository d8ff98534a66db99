/*
 * Prepares an impairment bill on save, and on submit through the subclass. It fills each entry's
 * master card id from its physical card and switches the cards' business status. It totals the
 * entries' impairment into decvalsum and flags entries whose card already has a depreciation
 * adjustment bill for the same org, use and period. The audit plugin reads that flag when deciding
 * whether a card needs re-depreciation.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaDevalueAssetSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Same validator as the audit plugin, checked before saving.
        e.addValidator(new FaDevalueAssetValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("changebillentry");
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("fincard");
        e.getFieldKeys().add("fincard.decval");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("decval");
        e.getFieldKeys().add("devalueperiod");
        e.getFieldKeys().add("businessdate");
        e.getFieldKeys().add("decvalsum");
        e.getFieldKeys().add("changebillentry.compfieldsv");
        e.getFieldKeys().add(Fa.dot("changebillentry", "realcardmasterid"));
        e.getFieldKeys().add("isadjustdepre");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //根据实物卡片更新分录上的主卡id
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "changebillentry", "realcard");
        //更新实物卡片业务状态
        DynamicObject[] bills = e.getDataEntities();
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "changebillentry", "realcard", BizStatusEnum.DEVALUE, BizStatusEnum.READY);
        for (DynamicObject devalueAsset : bills) {
            // 计算合计
            long orgId = devalueAsset.getLong(Fa.id("org"));
            long depreUseId = devalueAsset.getLong(Fa.id("depreuse"));
            long periodId = devalueAsset.getLong(Fa.id("devalueperiod"));

            // Example: entries with decval 30 and 20 give decvalsum 50; an empty entry list gives
            // 0.
            BigDecimal devalueSum = BigDecimal.ZERO;
            DynamicObjectCollection entry = devalueAsset.getDynamicObjectCollection("changebillentry");
            // realcardmasterid is read after updateMasterIdByRealCard4Entries filled it above, so
            // the order of those steps matters.
            Set<Long> cardIds = new HashSet<>(FaUtils.getInitialCapacity43(entry.size()));

            for (DynamicObject dy : entry) {
                cardIds.add(dy.getLong("realcardmasterid"));
                // Cards are gathered by master id, which is also the id matched against the
                // adjustment bill entries.
                devalueSum = devalueSum.add(dy.getBigDecimal("decval"));
            }
            // 减值合计
            devalueAsset.set("decvalsum", devalueSum);

            // 标记本期已做折旧调整的卡片
            // Collects the master card ids that appear on adjustment bills of this org, use and
            // period among the bill's cards.
            Set<Long> hasAdjustCardIds = new HashSet<>(FaUtils.getInitialCapacity43(cardIds.size()));
            try (DataSet hasAdjustCardDataSet = QueryServiceHelper.queryDataSet("queryCardsHasAdjust4Period", "fa_depreadjustbill", Fa.dot("entryentity", "realcard"),
                    new QFilter[]{
                            new QFilter("org", "=", orgId),
                            new QFilter("depreuse", "=", depreUseId),
                            new QFilter("period", "=", periodId),
                            new QFilter(Fa.dot("entryentity", "realcard"), "in", cardIds),
                    }, null)) {
                while (hasAdjustCardDataSet.hasNext()) {
                    hasAdjustCardIds.add(hasAdjustCardDataSet.next().getLong(Fa.dot("entryentity", "realcard")));
                }
            }
            for (DynamicObject dy : entry) {
                // Each entry is set to true or false on every save, so a flag from an earlier save
                // is replaced by the current state.
                dy.set("isadjustdepre", hasAdjustCardIds.contains(dy.getLong("realcardmasterid")));
            }
        }
    }


}
