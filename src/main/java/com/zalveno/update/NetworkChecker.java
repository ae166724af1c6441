package com.zalveno.update;

/**
 * Whether the running update service's device is connected.
 */
class NetworkChecker {
	static boolean isAvailable() {
		ZLDownloadServices service = ZLDownloadServices.instance;
		return service != null && service.isNetworkConnected();
	}
}
