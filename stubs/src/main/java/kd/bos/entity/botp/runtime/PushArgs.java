/* Stand-in of the platform's PushArgs (host platform, not rebuilt): what to push, from which rows to which entity. */
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<ListSelectedRow> selectedRows;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** Permissions are not checked here. */
    public void setHasRight(boolean hasRight) {
    }

    /** The runner has one rule per source and target and one organisation per bill. */
    public void setDefOrgId(Long orgId) {
    }

    public void setRuleId(String ruleId) {
    }

    /** Reports are always built. */
    public void setBuildConvReport(boolean buildConvReport) {
    }
}
