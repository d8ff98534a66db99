/* Stand-in of the platform's ConvertOperationResult (host platform, not rebuilt): the target objects a push made, or why it failed. */
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets;
    private final String message;
    private final List<SourceBillReport> billReports;

    public ConvertOperationResult(List<DynamicObject> targets, String message, List<SourceBillReport> billReports) {
        this.targets = targets;
        this.message = message;
        this.billReports = billReports;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }
}
