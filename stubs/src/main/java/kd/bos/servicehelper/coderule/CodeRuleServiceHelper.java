/*
 * Stand-in of the platform's coding-rule service (host platform, not rebuilt): a rule is a
 * "bos_coderule" row of the store (billentity, org, prefix, serial); a number is the prefix and
 * the next serial in four digits, and the rule keeps the serial it gave.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject bill, String orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "billentity,org,prefix,serial", new QFilter[]{
                new QFilter("billentity", "=", entityNumber), new QFilter("org", "=", Long.valueOf(orgId))});
        return rules.length == 0 ? null : new CodeRuleInfo(rules[0]);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject bill) {
        DynamicObject rule = codeRule.getRule();
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return rule.getString("prefix") + String.format("%04d", serial);
    }
}
