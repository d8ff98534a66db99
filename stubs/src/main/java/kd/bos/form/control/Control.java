/* Stand-in of the platform's Control (host platform, not rebuilt): a control of a form, by key. */
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
