/*
 * Before vouchers are generated for merge bills, rejects each bill whose voucher flag is A, naming
 * the bill number in the error.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生成凭证
 */
public class FaMergeBillGenerateVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Bill number and voucher flag are added to the loaded fields because the inline validator
        // reads both.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("voucherflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject mergeBill = dataEntity.getDataEntity();
                    String billNo = mergeBill.getString("billno");
                    String voucherFlag = mergeBill.getString("voucherflag");
                    // The comparison ignores case, so a and A are both rejected; a null flag
                    // passes because equalsIgnoreCase returns false for null.
                    if ("A".equalsIgnoreCase(voucherFlag)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合并单:%s无需记账。", "FaMergeBillGenerateVoucherOp_0", "fi-fa-formplugin", new Object[0]), billNo));
                    }
                }
            }
        });
    }
}
