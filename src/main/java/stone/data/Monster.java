package stone.data;

import stone.util.Record;

/**
 * A kill counter kept in the save's Chapter section.
 */
public final class Monster extends Record {
    public int killCount = 0;
}
