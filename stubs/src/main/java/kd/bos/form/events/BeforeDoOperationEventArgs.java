/* Stand-in of the platform's BeforeDoOperationEventArgs (host platform, not rebuilt): the form operation about to run. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
