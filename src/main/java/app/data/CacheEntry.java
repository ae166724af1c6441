/*
 * Holds one key and its value as a mutable pair stored by EntryList.
 */
package app.data;

class CacheEntry {
	public Object value;
	public String key;
	CacheEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}
	
}
