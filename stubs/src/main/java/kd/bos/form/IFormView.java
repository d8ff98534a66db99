/* Stand-in of the platform's IFormView (host platform, not rebuilt): the form as the runner shows it, keeping the notifications it gets. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {
    private final List<String> shown = new ArrayList<>();

    public void showSuccessNotification(String message) {
        shown.add("notification " + message);
    }

    public void updateView() {
        shown.add("updateView");
    }

    /** What the form showed, in order; for the runner. */
    public List<String> getShown() {
        return shown;
    }
}
