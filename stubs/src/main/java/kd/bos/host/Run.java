/*
 * Stand-in of the host platform's runner (not rebuilt): loads a data file into the store and the
 * database, then calls one plug-in of this module as the host would and prints what came back.
 *
 * Run <data.json> <plug-in class> <operation key> <entity number> <bill ids...> [name=value options]
 * Run <data.json> <period-close check class> <org id> <period id> <period end yyyy-MM-dd>
 * Run <data.json> <form plug-in class> <toolbar item keys, comma-separated> <entity number> <bill id> [selectRows=i,j,...]
 *
 * The data file holds "entities" (shapes, see Store.defineTypes), "rows" (see Store.loadRows),
 * "sql" ({"table": [{"column": value}]}, rows put into the database; a value "table:entity/key"
 * stands for that table's id) and "operations" ({"entity": {"operation": ["plug-in class"]}}),
 * the plug-ins the platform would run for operations that the plug-ins call in turn, and "forms"
 * ({"entity": [rows]}), bills as a form hands them to the operation in place of the stored row with
 * the same id, or as new bills when none is stored. "user" is the id of the user running the operation,
 * and "conversions" the push rules (see ConvertServiceHelper).
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.EventObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.OperateOption;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

public final class Run {
    private static final Map<String, JsonObject> FORMS = new HashMap<>();

    private Run() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: Run <data.json> <plug-in class> <operation key> <entity number> <bill ids...> [name=value ...]");
            System.exit(2);
        }
        System.out.print(run(args));
    }

    /** Runs as main does and gives back what it prints. */
    public static String run(String... args) throws IOException {
        load(JsonParser.parseString(Files.readString(Paths.get(args[0]), StandardCharsets.UTF_8)).getAsJsonObject());
        if (IClosePeriodCheckPlugin.class.isAssignableFrom(Host.type(args[1]))) {
            return check(args);
        }
        if (AbstractFormPlugin.class.isAssignableFrom(Host.type(args[1]))) {
            return form(args);
        }
        String operationKey = args[2];
        String entity = args[3];
        List<Object> ids = new ArrayList<>();
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        StringBuilder out = new StringBuilder();
        AbstractOperationServicePlugIn plugin = Host.create(args[1]);
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object id : ids) {
            JsonObject form = FORMS.get(entity + "/" + id);
            loaded.addAll(form == null ? Store.load(entity, new Object[]{id}) : List.of(Store.form(entity, form)));
        }
        DynamicObject[] bills = loaded.toArray(new DynamicObject[0]);
        OperationResult result = Host.execute(operationKey, entity, bills, option, List.of(plugin));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("message ").append(info).append('\n');
        }
        out.append("result ").append(result.isSuccess() && result.getMessage() == null ? "success " : "failed ")
                .append(result.getSuccessPkIds()).append(result.getMessage() == null ? "" : " " + result.getMessage()).append('\n');
        for (String change : Store.CHANGES) {
            out.append(change).append('\n');
        }
        return out.toString();
    }

    /**
     * Opens the bill in a form with the form plug-in, the rows of selectRows=i,j,... selected in
     * each entry grid, and clicks the toolbar items in turn; when the data file registers an item's
     * key as an operation of the entity, the form then runs it on the form's bill. Prints the
     * messages, what the form showed and what changed.
     */
    private static String form(String... args) {
        StringBuilder out = new StringBuilder();
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Host.type(args[1]).getDeclaredConstructor().newInstance();
            String entity = args[3];
            DynamicObject bill = Store.load(entity, new Object[]{Long.valueOf(args[4])}).get(0);
            int[] rows = args.length > 5 && args[5].startsWith("selectRows=") && args[5].length() > 11
                    ? Arrays.stream(args[5].substring(11).split(",")).mapToInt(Integer::parseInt).toArray() : new int[0];
            List<Control> grids = new ArrayList<>();
            for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    grids.add(new EntryGrid(property.getName(), rows));
                }
            }
            IFormView view = new IFormView();
            plugin.initialize(new IDataModel(bill), view, grids);
            plugin.registerListener(new EventObject(plugin));
            for (String key : args[2].split(",")) {
                try {
                    plugin.itemClick(new ItemClickEvent(plugin, key));
                    if (Host.isRegistered(entity, key)) {
                        FormOperate operate = new FormOperate(key);
                        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(operate));
                        OperationResult result = Host.execute(key, entity, new DynamicObject[]{bill}, operate.getOption());
                        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                            out.append("message ").append(info).append('\n');
                        }
                    }
                } catch (RuntimeException ex) {
                    out.append("message ").append(ex.getMessage()).append('\n');
                }
            }
            view.getShown().forEach(line -> out.append(line).append('\n'));
            Store.CHANGES.forEach(line -> out.append(line).append('\n'));
            return out.toString();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("form plug-in failed: " + args[1], ex);
        }
    }

    /** Calls a period-close check on the org and period, as the close run does, and gives back what it reported. */
    private static String check(String... args) {
        try {
            IClosePeriodCheckPlugin check = (IClosePeriodCheckPlugin) Host.type(args[1]).getDeclaredConstructor().newInstance();
            CheckResult result = check.execute(new CheckContext(Long.valueOf(args[2]), Long.valueOf(args[3]),
                    new SimpleDateFormat("yyyy-MM-dd").parse(args[4])));
            StringBuilder out = new StringBuilder();
            for (String message : result.getMessages()) {
                out.append("message ").append(message).append('\n');
            }
            out.append("result ").append(Boolean.TRUE.equals(result.getIsSuccess()) ? "success" : "failed").append('\n');
            if (result.getOnlineViewId() != null) {
                out.append("view ").append(result.getOnlineViewId()).append(' ').append(result.getOnlineQueryParams()).append('\n');
            }
            return out.toString();
        } catch (Throwable ex) {
            throw new IllegalStateException("close check failed: " + args[1], ex);
        }
    }

    /** Empties the store and the database, then fills them from the data file. */
    public static void load(JsonObject data) {
        Store.reset();
        Host.reset();
        DB.reset();
        if (data.has("entities")) {
            Store.defineTypes(data.getAsJsonObject("entities"));
        }
        if (data.has("rows")) {
            Store.loadRows(data.getAsJsonObject("rows"));
        }
        if (data.has("sql")) {
            for (Map.Entry<String, JsonElement> table : data.getAsJsonObject("sql").entrySet()) {
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    insert(table.getKey(), row.getAsJsonObject());
                }
            }
        }
        RequestContext.get().setCurrUserId(data.has("user") ? data.get("user").getAsLong() : 0L);
        FORMS.clear();
        Map<String, Map<String, String>> rules = new HashMap<>();
        if (data.has("conversions")) {
            for (Map.Entry<String, JsonElement> rule : data.getAsJsonObject("conversions").entrySet()) {
                Map<String, String> fields = new LinkedHashMap<>();
                rule.getValue().getAsJsonObject().entrySet().forEach(f -> fields.put(f.getKey(), f.getValue().getAsString()));
                rules.put(rule.getKey(), fields);
            }
        }
        ConvertServiceHelper.setRules(rules);
        if (data.has("forms")) {
            for (Map.Entry<String, JsonElement> entity : data.getAsJsonObject("forms").entrySet()) {
                entity.getValue().getAsJsonArray().forEach(row -> FORMS.put(entity.getKey() + "/" + row.getAsJsonObject().get("id"), row.getAsJsonObject()));
            }
        }
        if (data.has("operations")) {
            for (Map.Entry<String, JsonElement> entity : data.getAsJsonObject("operations").entrySet()) {
                for (Map.Entry<String, JsonElement> op : entity.getValue().getAsJsonObject().entrySet()) {
                    List<String> classes = new ArrayList<>();
                    op.getValue().getAsJsonArray().forEach(c -> classes.add(c.getAsString()));
                    Host.register(entity.getKey(), op.getKey(), classes);
                }
            }
        }
        Store.CHANGES.clear();
    }

    private static void insert(String table, JsonObject row) {
        List<String> columns = new ArrayList<>(row.keySet());
        Object[] params = new Object[columns.size()];
        for (int i = 0; i < params.length; i++) {
            JsonElement value = row.get(columns.get(i));
            if (value.isJsonNull()) {
                params[i] = null;
            } else if (value.getAsJsonPrimitive().isNumber()) {
                params[i] = value.getAsBigDecimal();
            } else if (value.getAsString().startsWith("table:")) {
                String[] names = value.getAsString().substring(6).split("/");
                params[i] = TableDefine.idOf(names[0], names[1]);
            } else {
                params[i] = value.getAsString();
            }
        }
        DB.update(DBRoute.of("fa"), "insert into " + table + "(" + String.join(", ", columns) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", params);
    }
}
