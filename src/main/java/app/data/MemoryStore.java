/*
 * Process-wide, lazily created key/value store that forwards puts and gets to one EntryList.
 */
package app.data;

public class MemoryStore {
	private static MemoryStore instance = null;
	private EntryList entries = new EntryList();

	public static MemoryStore getInstance() {
		if(instance==null)
			instance = new MemoryStore();
		return instance;
	}
	
	public void put(String key, Object value) {
		entries.putEntry(value, key);
	}

	/**
	 * Nulls both the singleton and this object's list: the next getInstance builds a fresh empty
	 * store, while put or get on an old reference throws NullPointerException.
	 */
	public void clear() {
		instance = null;
		entries = null;
	};
	
	public Object get(String key) {
		return entries.getValue(key);
	}
}
