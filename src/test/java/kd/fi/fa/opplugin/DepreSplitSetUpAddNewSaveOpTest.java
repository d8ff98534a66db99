/*
 * Saves add-new depreciation-split bills through Run.run on depresplit.json and checks both the
 * transcript and the stored setups. One card's rows become one fa_depresplitsetup with its
 * allocation lines. Percentages that do not total 100, or a card that already has a setup in the
 * current period, fail the save.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Run;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DepreSplitSetUpAddNewSaveOpTest {
    private static String save(String id) throws Exception {
        return Run.run("src/test/resources/depresplit.json", DepreSplitSetUpAddNewSaveOp.class.getName(), "save", "fa_depresplitsetup_addnew", id);
    }

    @Test
    void rowsOfOneCardBecomeTheAllocationLinesOfOneSetup() throws Exception {
        String out = save("1");
        assertEquals("result success [1]", out.split("\n")[0]);
        // The second transcript line is split on the generated id, so only the fields after it are
        // compared. Shares of 60% and 40% give two assentry rows.
        assertEquals(" number=C2 name=车床 createorg=1 org=1 realcard=2 depreuse=1 beginperiod=12 endperiod=99999999999 status=A ctrlstrategy=7"
                + " enable=1 creator=7 msg=管理 60% 项目-甲项目/成本中心-一车间; 销售 40% 项目-甲项目/成本中心-二车间 asstypes rows 0->2 assentry rows 0->2",
                out.split("\n")[1].split("id=\\d+")[1]);
        // The third line is a second setup, for card C3, and only its number is checked.
        assertEquals(" number=C3", out.split("\n")[2].split("id=\\d+")[1].split(" name")[0]);
        // The setup is found by realcard 2. Its second assentry row is the one read.
        DynamicObject line = BusinessDataServiceHelper.load("fa_depresplitsetup", "assentry",
                new QFilter[]{new QFilter("realcard", "=", 2L)})[0].getDynamicObjectCollection("assentry").get(1);
        // Expected values: seq 2, then assinfo, then the import form of the same dimensions, then
        // 2 asssubentry rows.
        assertEquals("2 55|1;bos_costcenter|2 [2]D2:P1,D1:CC2 2", line.getString("seq") + " " + line.getString("assinfo") + " "
                + line.getString("assinfoimport") + " " + line.getDynamicObjectCollection("asssubentry").size());
    }

    @Test
    void percentagesOffHundredAndCardsAlreadySetUpStopTheSave() throws Exception {
        // Both failures have id null, so the whole save is refused and rolled back.
        assertEquals("message Error null: 卡片C3分摊比例之和不等于100%\nresult failed []\nrollback\n", save("2"));
        assertEquals("message Error null: 卡片B4已存在当期分摊配置\nresult failed []\nrollback\n", save("3"));
    }
}
