package kd.fi.fa.business.utils;

/**
 * A bill that holds business control of physical cards: its id and entity. Id 0 with entity
 * NOENTITYNAME stands for no bill.
 */
public class FaBizCtrSource {
    private final Long sourceId;
    private final String sourceEntityName;

    public FaBizCtrSource(Long sourceId, String sourceEntityName) {
        this.sourceId = sourceId;
        this.sourceEntityName = sourceEntityName;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }
}
