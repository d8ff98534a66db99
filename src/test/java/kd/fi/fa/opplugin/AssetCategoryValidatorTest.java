/*
 * Loads assetcategory.json and calls AssetCategoryValidator directly on a depreciation-use record,
 * comparing the returned error strings in order. One case checks the category tree and the other
 * checks repeated category codes.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import kd.bos.host.Run;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssetCategoryValidatorTest {
    private String[] validate(long id) throws Exception {
        // The fixture is loaded again on every call, before the record is read, so each case sees
        // the data from the file.
        Run.load(JsonParser.parseString(Files.readString(Paths.get("src/test/resources/assetcategory.json"))).getAsJsonObject());
        return new AssetCategoryValidator().validate(BusinessDataServiceHelper.loadSingle(id, "fa_depresystem"));
    }

    @Test
    void parentCountsAsSelectedWhenAllChildrenAreAndUnselectedRootsAreReported() throws Exception {
        // Record 1 yields a single message for root S, so a parent whose children are all selected
        // raises nothing.
        assertArrayEquals(new String[]{"资产类别（S）未被选择！"}, validate(1));
    }

    @Test
    void repeatedCategoryIsReportedBeforeTheTree() throws Exception {
        // Record 2 gets only the duplicate-code message for R01, with no tree message.
        assertArrayEquals(new String[]{"存在重复的资产类别编码：[R01]。"}, validate(2));
    }
}
