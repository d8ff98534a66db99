package kd.fi.fa.business.pclock;

/**
 * Bill numbers of the period-close lock configurations that bill operations register; each one is
 * the name of the function lock the operation takes.
 */
public class PcLockConfigBillNoConstants {
    /** 租赁合同变更单 */
    public static final String FA_LEASE_CHANGE_DEFAULT_CONFIG = "FA_LEASE_CHANGE_DEFAULT_CONFIG";
}
