package kd.fi.fa.business.enums.inventory;

/**
 * Values of an inventory record's state (inventorystate) and way (inventoryway) as inventory
 * processing sets them.
 */
public class InventoryBackLogEnum {
    /** 盘点状态：已盘 */
    public static final String A = "A";
    /** 盘点方式：盘点处理确认，按账面数量确认无差异 */
    public static final String D = "D";
}
