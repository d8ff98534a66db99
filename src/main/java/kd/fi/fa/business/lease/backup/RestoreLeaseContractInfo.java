package kd.fi.fa.business.lease.backup;

/**
 * The two backups of a lease contract that LeaseContractBackupUtils.restore works from: the one
 * taken before a change and the one taken after it.
 */
public class RestoreLeaseContractInfo {
    private long beforeBackupedContrId;
    private long afterBackupedContrId;

    public long getBeforeBackupedContrId() {
        return beforeBackupedContrId;
    }

    public void setBeforeBackupedContrId(long beforeBackupedContrId) {
        this.beforeBackupedContrId = beforeBackupedContrId;
    }

    public long getAfterBackupedContrId() {
        return afterBackupedContrId;
    }

    public void setAfterBackupedContrId(long afterBackupedContrId) {
        this.afterBackupedContrId = afterBackupedContrId;
    }
}
