package kd.fi.fa.business.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * The platform's coding rule of a bill's entity for an org, numbering that bill.
 */
public class CodeRuleService {
    private final DynamicObject bill;
    private final CodeRuleInfo rule;

    private CodeRuleService(DynamicObject bill, CodeRuleInfo rule) {
        this.bill = bill;
        this.rule = rule;
    }

    public static CodeRuleService getInstance(DynamicObject bill, String orgId) {
        return new CodeRuleService(bill, CodeRuleServiceHelper.getCodeRule(bill.getDataEntityType().getName(), bill, orgId));
    }

    public boolean isExistRule() {
        return rule != null;
    }

    /** The next number the rule gives. */
    public String getNumber() {
        return CodeRuleServiceHelper.getNumber(rule, bill);
    }
}
