package lib.core.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The Handler that requests post to: what 1 is a response (already parsed), what 0 an error; obj
 * is the request. Runs the callback on the main thread.
 */
public class ApiRequest extends Handler {
    private final AppInstallCallback callback;

    public ApiRequest(AppInstallCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Request request = (Request) msg.obj;
        if (msg.what == 0) {
            callback.onHttpFailed(request);
        } else if (request.isSuccess()) {
            callback.onDataLoaded(request);
        } else {
            callback.onProtocolFailed(request);
        }
    }
}
