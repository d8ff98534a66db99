/*
 * Saves store-place groups 1 and 2 through FaStorePlaceGroupSaveValidator; only group 1 is saved.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaStorePlaceGroupSaveValidatorTest {
    @Test
    void blankNumberAndNameGiveOneMessageAndStopTheSave() throws Exception {
        String out = Run.run("src/test/resources/storeplace.json", FaStorePlaceGroupSaveValidator.class.getName(),
                "save", "fa_storeplace_group", "1", "2");
        // Blank number and blank name come as one message with two newline-separated lines, so
        // group 2 gets a single error.
        assertEquals("message Error 2: 编码不能为空\n存放地点不能为空\n\n"
                + "result failed [1]\n"
                + "save fa_storeplace_group 1 \n", out);
    }
}
