/*
 * Shows a themed message dialog with an OK button and an optional cancel button. The caller sets
 * the texts through showMessage and attaches click handling through the button getters, since the
 * class sets no listeners itself.
 */
package app.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalveno.bylapps.R;

public class MessageDialog extends Dialog {

    private TextView messageView;
    private Button okButton;
    private Button cancelButton;

    public MessageDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_layout);

        // Views are looked up once here and reused by every showMessage call.
        messageView = (TextView) findViewById(R.id.texmessage);
        okButton = (Button) findViewById(R.id.dialog_button_ok);
        cancelButton = (Button) findViewById(R.id.dialog_button_cancel);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getOkButton() {
        return okButton;
    }

    public void showMessage(String message, String okText, String cancelText) {
        messageView.setText(message);
        okButton.setText(okText);
        // A null cancel text hides the cancel button. A later call with text makes it visible
        // again.
        if (cancelText == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        }
        // Focus goes to OK on every call, so a repeated message never leaves focus on a hidden
        // cancel button.
        okButton.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
