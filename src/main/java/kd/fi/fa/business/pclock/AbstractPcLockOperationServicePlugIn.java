package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;

/**
 * Base of bill operations that must not run while period close, depreciation or another locked
 * function works on the asset books of the bills' orgs. Subclasses name their lock configurations
 * in setPcLockCofig; the transaction step takes each one as a function lock on every book of the
 * bills' orgs, and fails while another function holds one of them.
 */
public abstract class AbstractPcLockOperationServicePlugIn extends AbstractOperationServicePlugIn {

    protected List<String> pcLockCofigBillNoList = new ArrayList<>();

    protected abstract void setPcLockCofig();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (pcLockCofigBillNoList.isEmpty()) {
            setPcLockCofig();
        }
        // The bills' own work follows in the subclass's step, within this transaction: the lock is
        // taken to learn that no other function holds the books.
        for (String config : pcLockCofigBillNoList) {
            FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(getOperationKey(), config, e.getDataEntities(), null,
                    (operationKey, billName, bills, otherParams) -> { });
        }
    }
}
