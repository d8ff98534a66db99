/*
 * Interrupts depreciation logs 1, 2 and 3 through FaDisDepreLogManInterupt on disdepre.json. Each
 * log's pending tasks are marked E. Only log 3 ends with status E, an end time and its book's
 * mutex row removed.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Run;

class FaDisDepreLogManInteruptTest {
    @Test
    void onlyALogLeftWithoutRunningTasksIsMarkedInterruptedAndItsBookUnlocked() throws Exception {
        String out = Run.run("src/test/resources/disdepre.json", FaDisDepreLogManInterupt.class.getName(),
                "interrupt", "fa_disdepre_log", "1", "2", "3");
        // The update changes only tasks still in status A. The row counts 0, 1, 1 follow logs 1,
        // 2, 3.
        String update = "sql update t_fa_disdepre_task set fentrystatus = 'E' where fid = ? and fentrystatus = 'A' -> ";
        assertEquals("result success [1, 2, 3]\n"
                + update + "0 row(s)\n" + update + "1 row(s)\n" + update + "1 row(s)\n"
                + "save fa_disdepre_log 3  substatus=->E\n"
                + "save fa_disdepre_log 3  status=B->E errorinfo=->null endtime=null->DATE\n"
                + "sql delete from t_fa_function_mutex where ffunction = ? and fbookid = ? -> 1 row(s)\n",
                out.replaceAll("\\d{4}-\\d\\d-\\d\\d", "DATE"));
    }
}
