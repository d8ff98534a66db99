/* Stand-in of the platform's BillStatus (host platform, not rebuilt): A saved, B submitted, C audited. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
