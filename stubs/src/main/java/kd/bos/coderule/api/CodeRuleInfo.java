/* Stand-in of the platform's CodeRuleInfo (host platform, not rebuilt): a coding rule, a "bos_coderule" row of the store. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
