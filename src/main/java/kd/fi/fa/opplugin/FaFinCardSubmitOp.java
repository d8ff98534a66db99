/*
 * Handles submitting financial cards. It loads the properties that the two validators and the
 * transaction step read, and checks each card with the card validator and the depreciated-amount
 * validator. When the transaction begins, it sets the monthly and yearly original-value change to
 * the card's original value. It also fills in net worth and net amount, but only when they are
 * zero.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;

public class FaFinCardSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the listed properties available on the data packets during validation
        // and the transaction.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("assetbook");
        fieldKeys.add("org");
        fieldKeys.add("finaccountdate");
        fieldKeys.add("realcard");
        fieldKeys.add("originalamount");
        fieldKeys.add("barcode");
        fieldKeys.add("depremethod");
        fieldKeys.add("depredamount");
        fieldKeys.add("originalval");
        fieldKeys.add("preusingamount");
        fieldKeys.add("networth");
        fieldKeys.add("netamount");
        fieldKeys.add("period");
        fieldKeys.add("clearPeriod");
        fieldKeys.add("decVal");
        fieldKeys.add("preResidualVal");
        fieldKeys.add("assetbook");
        fieldKeys.add("assetcat");
        fieldKeys.add("monthorigvalchg");
        fieldKeys.add("yearorigvalchg");
        fieldKeys.add("accumdepre");
        fieldKeys.add("bizperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaFinCardValidator());
        e.addValidator(new DepredAmountValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // Both change fields take the full original value, for example an original value of
            // 5000 gives 5000 for the monthly change and 5000 for the yearly change.
            BigDecimal originalval = bill.getBigDecimal("originalval");
            bill.set("monthorigvalchg", originalval);
            bill.set("yearorigvalchg", originalval);
            // Runs after the change fields are set, so the calculation sees the updated values on
            // the same card.
            handleAutoCalFields(bill);
        }
    }


    /****
     * 计算财务卡片的自动计算字段
     */
    private void handleAutoCalFields(DynamicObject finCard) {
        IObjWrapper wrapper = buildWrapperObj(finCard);
        // 净值为零时自动计算净值
        BigDecimal netWorth = finCard.getBigDecimal("networth");
        // compareTo is used instead of equals so that a scaled zero such as 0.00 also counts as
        // zero; a nonzero value already on the card is kept.
        if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
            FinCardCalc.setNetWorth(wrapper);
        }
        // 净额为零时自动计算净额
        BigDecimal netAmount = finCard.getBigDecimal("netamount");
        if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
            FinCardCalc.setNetAmount(wrapper);
        }
    }


    /**
     * The same wrapper instance is shared by both calculations for one card.
     */
    private IObjWrapper buildWrapperObj(DynamicObject finCard) {
        return new DynamicObjectWrapper(finCard);
    }
}
