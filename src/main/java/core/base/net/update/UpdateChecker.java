package core.base.net.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import core.base.net.protocol.upgrade.request.UpdateRequest;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;

/**
 * Sends the UpdateRequest and tells the listener when the server has a newer version than the
 * installed one. An automatic check leaves out versions the listener skips.
 */
public class UpdateChecker implements AppInstallCallback {

    public interface Listener {
        /**
         * Whether to keep quiet about newVersion, with currentVersion installed.
         */
        boolean shouldSkip(String currentVersion, String newVersion);

        boolean isAutoCheck();

        void onUpdateAvailable(UpdateInfo updateInfo);
    }

    private final Context context;
    private final UpdateRequest request;
    private Listener listener = null;
    private boolean cancelled = false;

    public UpdateChecker(Context context, UpdateRequest request) {
        this.context = context;
        this.request = request;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void check() {
        cancelled = false;
        request.execute(new ApiRequest(this));
    }

    /**
     * Stops the check; its answer, if still to come, is dropped.
     */
    public void cancel() {
        cancelled = true;
        request.cancel();
    }

    /**
     * True once the server has answered with a version code above the installed one.
     */
    public boolean hasUpdate() {
        PackageInfo installed = getInstalled();
        return request.isSuccess() && installed != null
                && request.getResult().getVersionCode() > installed.versionCode;
    }

    private PackageInfo getInstalled() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onDataLoaded(Request request) {
        if (cancelled || listener == null || !hasUpdate()) {
            return;
        }
        UpdateInfo info = this.request.getResult();
        if (listener.isAutoCheck() && listener.shouldSkip(getInstalled().versionName, info.getVersionName())) {
            return;
        }
        listener.onUpdateAvailable(info);
    }

    @Override
    public void onProtocolFailed(Request request) {
    }

    @Override
    public void onHttpFailed(Request request) {
    }
}
