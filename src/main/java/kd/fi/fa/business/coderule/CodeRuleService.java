package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The coding rule (fa_coderule: bill entity, org, prefix and last serial number) that numbers a
 * bill of an org: prefix followed by the next serial, four digits.
 */
public class CodeRuleService {
    private final DynamicObject rule;

    private CodeRuleService(DynamicObject rule) {
        this.rule = rule;
    }

    public static CodeRuleService getInstance(DynamicObject bill, String orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("fa_coderule", "billentity,org,prefix,serial", new QFilter[]{
                new QFilter("billentity", "=", bill.getDataEntityType().getName()), new QFilter("org", "=", Long.valueOf(orgId))});
        return new CodeRuleService(rules.length == 0 ? null : rules[0]);
    }

    public boolean isExistRule() {
        return rule != null;
    }

    /** The next number; the rule keeps the serial it gave. */
    public String getNumber() {
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return rule.getString("prefix") + String.format("%04d", serial);
    }
}
