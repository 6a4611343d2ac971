/*
 * Record that holds one counter, count, starting at 0.
 */
package stone.data;

import stone.util.Record;

public final class Progress extends Record {
    public int count = 0;

    public Progress(TaskRequest quest) {
    }
}
