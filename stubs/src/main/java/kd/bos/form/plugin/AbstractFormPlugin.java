/* Stand-in of the platform's form plug-in base (host platform, not rebuilt): the form's model, view and controls, and the events the runner raises. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractFormPlugin {
    private IDataModel model;
    private IFormView view;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> itemClickListeners = new ArrayList<>();

    /** Called by the runner before the first event. */
    public void initialize(IDataModel model, IFormView view, List<Control> controls) {
        this.model = model;
        this.view = view;
        controls.forEach(control -> this.controls.put(control.getKey(), control));
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void addItemClickListeners(String[] keys) {
        itemClickListeners.addAll(List.of(keys));
    }

    /** The toolbars whose item clicks reach itemClick; for the runner. */
    public List<String> getItemClickListeners() {
        return itemClickListeners;
    }

    public void registerListener(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
}
