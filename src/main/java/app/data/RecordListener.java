/*
 * Declares start and stop callbacks plus a query for whether the listener is active.
 */
package app.data;

public interface RecordListener {
	public void onStart();
	public void onStop();
	public boolean isActive();
}
