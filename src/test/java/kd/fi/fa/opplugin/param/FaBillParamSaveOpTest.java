/*
 * Runs the bill-parameter save plugin on bills 1 and 3 from billparam.json, then checks that bill
 * 1 is refused because the same organisation, book, depreciation use, bill and parameter
 * configuration already exists, while bill 3 is saved.
 */
package kd.fi.fa.opplugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaBillParamSaveOpTest {
    @Test
    void blankBookMatchesAnyBookOfTheSameOrgButNotAnotherOrg() throws Exception {
        String out = Run.run("src/test/resources/billparam.json", FaBillParamSaveOp.class.getName(),
                "save", "fa_billparam", "1", "3");
        assertEquals("message Error 1: 已经存在相同的配置（组织+账簿+折旧用途+适用单据+参数），请修改参数或启用已有配置！\n"
                + "result failed [3]\n"
                + "save fa_billparam 3 \n", out);
    }
}
