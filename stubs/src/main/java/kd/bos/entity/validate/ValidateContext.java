/* Stand-in of the platform's ValidateContext (host platform, not rebuilt): the operation a validator runs in. */
package kd.bos.entity.validate;

public class ValidateContext {
    private final String operateName;

    public ValidateContext(String operateName) {
        this.operateName = operateName;
    }

    public String getOperateName() {
        return operateName;
    }
}
