/*
 * Retry policy with the Volley RetryPolicy contract where each retry adds the current timeout
 * times the multiplier and counts one attempt. Once the count exceeds maxRetries the error is
 * rethrown, ending the request. reset restores the first timeout and zero count so the object can
 * serve a new execute.
 */
package app.net.request;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

class BackoffRetryPolicy implements RetryPolicy {

	private int retryCount;

	private int currentTimeout;

	private final int initialTimeoutMs;

	private final int maxRetries;

	private final float backoffMultiplier;

	public BackoffRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
		this.currentTimeout = initialTimeoutMs;
		this.initialTimeoutMs = initialTimeoutMs;
		this.maxRetries = maxRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	@Override
	public int getCurrentTimeout() {
		return currentTimeout;
	}

	@Override
	public int getCurrentRetryCount() {
		return retryCount;
	}

	@Override
	public void retry(VolleyError error) throws VolleyError {
		retryCount++;
		// The timeout grows by a factor of (1 + multiplier): with 10000 and 2 it goes 30000,
		// 90000, 270000.
		currentTimeout += (currentTimeout * backoffMultiplier);
		if (!hasAttemptRemaining()) {
			throw error;
		}
	}

	protected boolean hasAttemptRemaining() {
		// Using <= allows exactly maxRetries retries; with 3, the fourth retry throws.
		return retryCount <= maxRetries;
	}

	public void reset() {
		// The count and the timeout both return to their initial values for the next execute.
		retryCount = 0;
		currentTimeout = initialTimeoutMs;
	}
}
