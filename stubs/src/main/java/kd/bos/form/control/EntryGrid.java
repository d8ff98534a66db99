/* Stand-in of the platform's EntryGrid (host platform, not rebuilt): an entry's grid and the rows selected in it. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private final int[] selectRows;

    public EntryGrid(String key, int[] selectRows) {
        super(key);
        this.selectRows = selectRows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
