/* Stand-in of the platform's SourceBillReport (host platform, not rebuilt): how one source bill converted. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
