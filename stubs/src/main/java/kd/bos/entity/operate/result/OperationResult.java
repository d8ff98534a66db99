/* Stand-in of the platform's OperationResult (host platform, not rebuilt): which bills an operation finished and its messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();
    private String message;

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    public boolean isSuccess() {
        return infos.stream().noneMatch(i -> "Error".equals(i.getLevel()) || "FatalError".equals(i.getLevel()));
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "success " + successPkIds + (message == null ? "" : " message " + message) + " " + infos;
    }
}
