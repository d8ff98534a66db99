/*
 * Stand-in of the platform's conversion service (host platform, not rebuilt): pushes selected entry
 * rows to new target objects by the rules of the data file's "conversions" section,
 * {"source>target": {"target field": "source path"}}. A path is read from the source entry row, or
 * from the bill when it starts with "bill."; "=text" is that text. A target field "entry.field"
 * fills one new row of that target entry.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    private static final Map<String, Map<String, String>> RULES = new HashMap<>();

    /** Sets the rules, as the runner reads them from the data file. */
    public static void setRules(Map<String, Map<String, String>> rules) {
        RULES.clear();
        RULES.putAll(rules);
    }

    public static ConvertOperationResult push(PushArgs args) {
        Map<String, String> rule = RULES.get(args.getSourceEntityNumber() + ">" + args.getTargetEntityNumber());
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        if (rule == null) {
            return new ConvertOperationResult(targets, "no conversion rule " + args.getSourceEntityNumber() + " > " + args.getTargetEntityNumber(), reports);
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject bill = Store.load(args.getSourceEntityNumber(), new Object[]{row.getPrimaryKeyValue()}).get(0);
            DynamicObject entry = bill.getDynamicObjectCollection(row.getEntryEntityKey()).stream()
                    .filter(v -> String.valueOf(v.getPkValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue()))).findFirst().orElse(null);
            DynamicObject target = new DynamicObject(Store.type(args.getTargetEntityNumber()));
            Map<String, DynamicObject> targetRows = new HashMap<>();
            for (Map.Entry<String, String> field : rule.entrySet()) {
                String path = field.getValue();
                Object value = path.startsWith("=") ? path.substring(1) : path.startsWith("bill.") ? bill.get(path.substring(5)) : entry.get(path);
                int dot = field.getKey().indexOf('.');
                if (dot > 0) {
                    String entryName = field.getKey().substring(0, dot);
                    targetRows.computeIfAbsent(entryName, k -> target.getDynamicObjectCollection(k).addNew()).set(field.getKey().substring(dot + 1), value);
                } else {
                    target.set(field.getKey(), value);
                }
            }
            targets.add(target);
            reports.add(new SourceBillReport(null));
        }
        return new ConvertOperationResult(targets, null, reports);
    }
}
