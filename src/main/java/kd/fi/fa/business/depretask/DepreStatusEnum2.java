package kd.fi.fa.business.depretask;

/**
 * Status of a depreciation run: of a distributed depreciation log and of each of its sub-tasks.
 */
public enum DepreStatusEnum2 {
    INIT("A"),
    DOING("B"),
    SUC("C"),
    FAI("D"),
    INTERRUPT("E");

    private final String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
