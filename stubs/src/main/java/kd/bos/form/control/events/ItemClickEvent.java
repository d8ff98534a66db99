/* Stand-in of the platform's ItemClickEvent (host platform, not rebuilt): a toolbar item clicked, with its operation key. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String operationKey;

    public ItemClickEvent(Object source, String operationKey) {
        super(source);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
