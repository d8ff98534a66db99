package kd.fi.fa.business.enums.lease;

/**
 * Rent settle status of a lease contract (fa_lease_contract.rentsettlestatus holds the name); A is
 * a contract whose rent is not yet settled (未计息).
 */
public enum LeaseContractRentSettleStatus {
    /** 未计息 */
    A
}
