/*
 * Keeps key/value entries in an ArrayList searched linearly, acting as a small map where putEntry
 * replaces any entry with the same key.
 */
package app.data;

import java.util.ArrayList;

public class EntryList {
	ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

	public CacheEntry findEntry(String key) {
		CacheEntry entry = null;
		// Null slots are skipped; the first entry whose key equals the given one wins, and a null
		// key finds nothing.
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			if (entry == null)
				continue;
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}
	
	public Object getValue(String key) {
		CacheEntry entry = findEntry(key);
		return entry != null ? entry.value : null;
	}
	
	public void removeEntry(String key) {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry e = entries.get(i);
			if (e.key.equals(key)) {
				entries.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Null values or keys are ignored; an existing key is removed first and the new entry
	 * appended, so keys stay unique and a rewritten key moves to the end.
	 */
	public void putEntry(Object entry, String key) {
		if(entry == null || key == null)
			return;
		removeEntry(key);
		entries.add(new CacheEntry(key, entry));
	}

}
