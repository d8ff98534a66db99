package kd.fi.fa.business.constants;

/**
 * The asset transfer bill (fa_asset_transfer).
 */
public class FaAssetTranfer {

    /** Values of the bill's business status (bizstatus). */
    public enum BizStatusEnum {
        /** 已提交 */
        SUBMITTED("B");

        private final String value;

        BizStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
