/*
 * Validates purchase bills before submission and prepares their entries for later card building.
 * onPreparePropertys loads the entry fields read and written here; the anonymous validator checks
 * each bill in two passes, first for entries, org and whole quantities, then against the main
 * asset book of its org, fetched for all orgs in one query. FaUseDeptCheckValidator runs as a
 * second validator. Inside the transaction each entry's assetqtyleft is reset to assetqty before
 * FaPurchaseCompleteBuildUtils.setDefaultMainLine runs on every bill.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaPurchasebillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Value of buildway that selects splitting cards by quantity; only then must every entry
     * quantity be a whole number.
     */
    private static final String BUILDBYQTY = "2";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetqtyleft");
        fieldKeys.add("assetqty");
        fieldKeys.add("assetsentry");
        fieldKeys.add("handleorg");
        fieldKeys.add("costcentrer");
        fieldKeys.add("buildway");
        fieldKeys.add("ismainline");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] purchasebills = getDataEntities();
                // Collects the distinct org ids of all bills so the main books are fetched in one
                // query rather than one per bill; sized to the bill count with load factor 1.
                Set<Long> orgSet = new HashSet<>(purchasebills.length, 1);
                for (ExtendedDataEntity purchasebill : purchasebills) {
                    DynamicObject entity = purchasebill.getDataEntity();
                    // A bill with no entries gets an error but is still checked below, so it can
                    // collect several messages at once.
                    if(entity.getDynamicObjectCollection("assetsentry").size() < 1){
                        this.addErrorMessage(purchasebill, new LocaleString(ResManager.loadKDString("请至少录入一条分录信息！！","FaPurchasebillSubmitOp_0","fi-fa-opplugin",new Object[0])).toString());
                    }
                    DynamicObject org = entity.getDynamicObject("org");
                    if(org != null){
                        orgSet.add(org.getLong("id"));
                    }else{
                        this.addErrorMessage(purchasebill, ResManager.loadKDString("请填写核算组织", "FaPurchasebillSubmitOp_2", "fi-fa-opplugin", new Object[0]));
                    }

                    //数量分开建卡方式
                    String buildway = entity.getString("buildway");
                    if (BUILDBYQTY.equals(buildway)) {
                        DynamicObjectCollection entries = entity.getDynamicObjectCollection("assetsentry");
                        for (int i = 0;i < entries.size();i++) {
                            DynamicObject entry = entries.get(i);
                            BigDecimal assetqty = entry.getBigDecimal("assetqty");
                            // Truncating to int and comparing with compareTo tests for a whole
                            // number regardless of scale: 3.00 becomes 3 and compares equal, while
                            // 2.5 becomes 2 and is reported with the 1-based row number i + 1.
                            if (new BigDecimal(assetqty.intValue()).compareTo(assetqty) !=0) {
                                this.addErrorMessage(purchasebill, String.format(ResManager.loadKDString("分录第%s行：数量不为整数，不能以数量拆分建卡", "FaPurchasebillSubmitOp_1", "fi-fa-opplugin", new Object[0]), i + 1));
                            }

                        }
                    }
                }

                // Second pass: reads org and base currency of every main asset book for the
                // collected orgs, so each bill's currency can be checked against its org's book.
                QFilter isMainFilter = new QFilter("ismainbook","=",true);
                QFilter orgFilter = new QFilter("org","in",orgSet);
                DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "basecurrency"), new QFilter[]{isMainFilter, orgFilter});
                // Maps org id to base currency id; Collectors.toMap throws IllegalStateException
                // if the query returns two main books for the same org.
                Map<Long,Long> orgAndBaseCurrency = assetBooks.stream().collect(Collectors.toMap(v->v.getLong("org"), v->v.getLong("basecurrency")));
                for (ExtendedDataEntity purchasebill : purchasebills) {
                    DynamicObject entity = purchasebill.getDataEntity();
                    DynamicObject org = entity.getDynamicObject("org");
                    DynamicObject baseCurrency = entity.getDynamicObject("basecurrency");
                    // Ids stay 0 when org or currency is missing; the bill gets an error for the
                    // missing value and the 0 is still carried into the book lookup and comparison
                    // below.
                    long baseCurrencyId = 0;
                    long orgId = 0;
                    if (org != null) {
                        orgId = org.getLong("id");
                    }else{
                        this.addErrorMessage(purchasebill, ResManager.loadKDString("请填写核算组织","FaPurchasebillSubmitOp_2","fi-fa-opplugin",new Object[0]));
                    }
                    if(baseCurrency != null){
                        baseCurrencyId = baseCurrency.getLong("id");
                    }else{
                        this.addErrorMessage(purchasebill, ResManager.loadKDString("请填写本位币","FaPurchasebillSubmitOp_3","fi-fa-opplugin",new Object[0]));
                    }
                    // With no main book for the org the bill gets the create-book error; otherwise
                    // its base currency id must equal the book's, e.g. currency 7 against book
                    // currency 7 passes and 8 fails.
                    if(orgAndBaseCurrency.get(orgId) != null){
                        if(baseCurrencyId != orgAndBaseCurrency.get(orgId)){
                            this.addErrorMessage(purchasebill, ResManager.loadKDString("本位币必须是主账簿本位币","FaPurchasebillSubmitOp_4","fi-fa-opplugin",new Object[0]));
                        }
                    }else{
                        this.addErrorMessage(purchasebill, ResManager.loadKDString("请先创建主账簿","FaPurchasebillSubmitOp_5","fi-fa-opplugin",new Object[0]));
                    }
                    // Any non-null message from FaPurchaseCompleteBuildUtils.checkAndMainLine is
                    // added as a further error for this bill.
                    String msg = FaPurchaseCompleteBuildUtils.checkAndMainLine(entity);
                    if (msg != null) {
                        this.addErrorMessage(purchasebill, msg);
                    }
                }

            }
        });
        e.addValidator(new FaUseDeptCheckValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The assert only runs when the JVM has assertions enabled; otherwise the operation key is
        // not checked.
        assert "submit".equalsIgnoreCase(e.getOperationKey());
        DynamicObject[] purBillObjs = e.getDataEntities();
        Stream.of(purBillObjs).forEach(this::setAssetQtyLeft);
        Stream.of(purBillObjs).forEach(FaPurchaseCompleteBuildUtils::setDefaultMainLine);

    }
    /**
     * Overwrites assetqtyleft with assetqty on every entry, whatever it held before, so an entry
     * with quantity 5 ends with 5 in assetqtyleft.
     */
    private void setAssetQtyLeft(DynamicObject purBillObj) {
        DynamicObjectCollection purEntryObjs = purBillObj.getDynamicObjectCollection("assetsentry");
        purEntryObjs.stream().forEach(v -> v.set("assetqtyleft", v.get("assetqty")));
    }



}
