/*
 * Stand-in of the host platform's operation service (not rebuilt): runs an operation's plug-ins on
 * bills in the host's order, with the validators they add, and writes the bills as the operation
 * does. The plug-ins of each entity's operations come from the data file.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Host {
    private static final Log LOG = LogFactory.getLog(Host.class);
    private static final Map<String, List<String>> PLUGINS = new HashMap<>();

    private Host() {
    }

    public static void reset() {
        PLUGINS.clear();
    }

    public static void register(String entity, String operationKey, List<String> pluginClasses) {
        PLUGINS.put(entity + "/" + operationKey, pluginClasses);
    }

    /** Whether the data file registers plug-ins for the entity's operation. */
    public static boolean isRegistered(String entity, String operationKey) {
        return PLUGINS.containsKey(entity + "/" + operationKey);
    }

    /** Runs the operation with the plug-ins registered for it. */
    public static OperationResult execute(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : PLUGINS.getOrDefault(entity + "/" + operationKey, new ArrayList<>())) {
            plugins.add(create(name));
        }
        return execute(operationKey, entity, bills, option, plugins);
    }

    public static Class<?> type(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("no class " + className, ex);
        }
    }

    /** A plug-in by class name; a validator's class gives a plug-in that adds it, as the operation's metadata would. */
    public static AbstractOperationServicePlugIn create(String className) {
        try {
            Object created = type(className).getDeclaredConstructor().newInstance();
            if (created instanceof AbstractValidator) {
                return new AbstractOperationServicePlugIn() {
                    @Override
                    public void onAddValidators(AddValidatorsEventArgs e) {
                        e.addValidator((AbstractValidator) created);
                    }
                };
            }
            return (AbstractOperationServicePlugIn) created;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot create plug-in " + className, ex);
        }
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] bills, OperateOption option,
                                          List<AbstractOperationServicePlugIn> plugins) {
        MainEntityType type = Store.type(entity);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(bills);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(type, operationKey, opOption, result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validators);
        }
        List<DynamicObject> passed = new ArrayList<>(List.of(bills));
        for (AbstractValidator validator : validators.getValidators()) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[passed.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(passed.get(i), i);
            }
            validator.initialize(entity, operationKey, opOption, extended);
            try {
                validator.validate();
            } catch (RuntimeException ex) {
                // A validator that throws stops the whole operation with its message.
                result.addErrorInfo(new OperateErrorInfo("Error", null, String.valueOf(ex.getMessage())));
                return result;
            }
            for (OperateErrorInfo info : validator.getMessages()) {
                result.addErrorInfo(info);
                if (!"Warning".equals(info.getLevel())) {
                    passed.removeIf(bill -> String.valueOf(bill.getPkValue()).equals(String.valueOf(info.getPkValue())));
                }
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setMessage(before.getCancelMessage() == null ? "cancelled" : before.getCancelMessage());
                return result;
            }
        }
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        // The rollback here puts back the in-memory tables saved just above and adds "rollback" to
        // CHANGES, unlike the platform, where rolling back the database transaction undoes the
        // operation's writes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
                }
                write(operationKey, entity, dataEntities);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
                }
            } catch (RuntimeException ex) {
                tx.markRollback();
                Store.restore(snapshot);
                LOG.error("operation " + operationKey + " failed", ex);
                result.addErrorInfo(new OperateErrorInfo("Error", null, String.valueOf(ex.getMessage())));
                return result;
            }
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /**
     * Save (and keys ending in "save"), submit, audit and unaudit store the bills with the status the platform gives them; delete removes them.
     * A save numbers a bill without a bill number from the coding rule of its entity and org, and gives an empty number the same code.
     */
    private static void write(String operationKey, String entity, DynamicObject[] bills) {
        String status;
        switch (operationKey) {
            case "save": status = null; break;
            case "submit": status = "B"; break;
            case "audit": status = "C"; break;
            case "unaudit": status = "A"; break;
            case "delete":
                Object[] pks = new Object[bills.length];
                for (int i = 0; i < bills.length; i++) {
                    pks[i] = bills[i].getPkValue();
                }
                Store.delete(entity, pks);
                return;
            default:
                // A form's own save operations (such as "assetcardinitsave") save as save does.
                if (!operationKey.endsWith("save")) {
                    return;
                }
                status = null;
        }
        for (DynamicObject bill : bills) {
            if (bill.containsProperty("billstatus")) {
                if (status != null) {
                    bill.set("billstatus", status);
                } else if (isEmpty(bill, "billstatus")) {
                    bill.set("billstatus", "A");
                }
            }
            if (status == null && isEmpty(bill, "billno") && bill.containsProperty("org") && bill.getDynamicObject("org") != null
                    && Store.hasType("bos_coderule")) {
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity, bill, String.valueOf(bill.getDynamicObject("org").getPkValue()));
                if (codeRule != null) {
                    String number = CodeRuleServiceHelper.getNumber(codeRule, bill);
                    bill.set("billno", number);
                    if (isEmpty(bill, "number")) {
                        bill.set("number", number);
                    }
                }
            }
        }
        Store.save(bills);
    }

    private static boolean isEmpty(DynamicObject bill, String field) {
        return bill.containsProperty(field) && (bill.getString(field) == null || bill.getString(field).isEmpty());
    }
}
