package kd.fi.fa.business.enums.lease;

/**
 * Source type of a lease contract (fa_lease_contract.sourcetype holds the name).
 */
public enum LeaseContractSourceType {
    /** 新增：contracts entered in this system, whose rent counts from their initial confirmation date */
    A
}
