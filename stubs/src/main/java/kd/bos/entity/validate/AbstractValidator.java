/* Stand-in of the platform's validator base (host platform, not rebuilt): the bills to check, the operation's context, and the messages found. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();

    public abstract void validate();

    /** Called by the host before validate. */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public ValidateContext getValidateContext() {
        return new ValidateContext(operationName);
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateErrorInfo(level.name(), dataEntity.getBillPkId(), message));
    }

    /** The title (such as the operation's name) is not shown by the host; the message is. */
    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        addMessage(dataEntity, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
