package stone.util;

/**
 * Base data object for persisted models.
 * Provides fields for key, category, parent key, and sort order.
 */
public class Record {
	/**
	 * Fields start as empty strings, so comparisons such as findByKey can call equals on them
	 * directly.
	 */
	public String key = "";
	public String category = "";
	public String parentKey = "";
	public int sortOrder = 0;
}
