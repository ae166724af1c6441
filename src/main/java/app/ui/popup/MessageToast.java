/*
 * Shows short toasts built from a custom layout. showBottomToast places one at the bottom, raised
 * by 50dp. Each call inflates a new view and creates a new Toast, so earlier toasts are not
 * reused.
 */
package app.ui.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;

public class MessageToast {

    private Context context;

    public MessageToast(Context context) {
        this.context = context;
    }

    public void showBottomToast(String message) {
        showToast(message, Gravity.BOTTOM, 0, context.getResources().getDimensionPixelSize(R.dimen.d_50dp));
    }

    /**
     * The margins are passed to setGravity as x and y offsets in pixels, measured from the edge
     * named by gravity.
     */
    public void showToast(String message, int gravity, int horizontalMargin, int verticalMargin) {
        View toastRoot = View.inflate(context, R.layout.toast, null);
        TextView messageText = (TextView) toastRoot.findViewById(R.id.message_tv);
        messageText.setText(message);

        Toast toast = new Toast(context);

        toast.setGravity(gravity, horizontalMargin, verticalMargin);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }

}
