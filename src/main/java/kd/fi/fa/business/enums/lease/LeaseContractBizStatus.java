package kd.fi.fa.business.enums.lease;

/**
 * Business status of a lease contract (fa_lease_contract.bizstatus holds the name). The close
 * checks look for contracts in force (A) and leave out ended ones (B).
 */
public enum LeaseContractBizStatus {
    /** 正常 */
    A,
    /** 终止 */
    B
}
