/* Stand-in of the platform's OperateErrorInfo (host platform, not rebuilt): an error or validation message of an operation. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String errorLevel;
    private Object pkValue;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorLevel, Object pkValue, String message) {
        this.errorLevel = errorLevel;
        this.pkValue = pkValue;
        this.message = message;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getLevel() {
        return errorLevel;
    }

    @Override
    public String toString() {
        return errorLevel + " " + pkValue + ": " + message;
    }
}
