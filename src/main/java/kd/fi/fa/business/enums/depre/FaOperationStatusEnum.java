package kd.fi.fa.business.enums.depre;

/**
 * Outcome of an operation in the fixed-asset operation log.
 */
public enum FaOperationStatusEnum {
    SUCCESS,
    FAILED
}
