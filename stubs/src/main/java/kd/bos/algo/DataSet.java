/* Stand-in of the platform's DataSet (host platform, not rebuilt): rows already read, walked once. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
    }
}
