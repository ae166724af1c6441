package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.tvui.widget.FocusLinearLayout;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private Drawable icon;
        private String message;
        private String positiveText;
        private OnClickListener positiveListener;
        private String negativeText;
        private OnClickListener negativeListener;
        private View customView;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, Styles.customDialog);
            View layout = inflater.inflate(Layouts.customDialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(Ids.title)).setText(title);
            // set the icon
            if(icon == null) {
                PackageManager pkgMgr = context.getPackageManager();
                ApplicationInfo appInfo = context.getApplicationInfo();
                icon = appInfo.loadIcon(pkgMgr);
            }
            ((ImageView) layout.findViewById(Ids.icon)).setImageDrawable(icon);
            // set the bottom area
            FocusLinearLayout focusView = (FocusLinearLayout) layout.findViewById(Ids.bottomBar);
            focusView.setFocusHighlightDrawable(Drawables.focusHighlight);
            focusView.setFocusScale(1.0f, 1);
            focusView.setFocusMovingDuration(50);
            
            // if positive button is set add the button and its listener
            if (positiveText != null) {
                ((Button) layout.findViewById(Ids.positiveButton)).setText(positiveText);
                if (positiveListener != null) {
                    ((Button) layout.findViewById(Ids.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog, BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no positive button text hide the button
                layout.findViewById(Ids.positiveButton).setVisibility(View.GONE);
            }
            // if negative button exists add the button and its listener
            if (negativeText != null) {
                ((Button) layout.findViewById(Ids.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(Ids.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no negative button text hide the button
                layout.findViewById(Ids.negativeButton).setVisibility(View.GONE);
            }
            // if message exists set the message
            if (message != null) {
                ((TextView) layout.findViewById(Ids.message)).setText(message);
            } else if (customView != null) {
                // else use the customView
                ((LinearLayout) layout.findViewById(Ids.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(Ids.content)).addView(customView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(layout);
            dialog.getWindow().getAttributes().width = context.getResources().getDimensionPixelSize(Dimens.dialogWidth); 
            return dialog;
        }

        /**
         * Set the Message to display
         * 
         * @param message
         *            The String
         * @return This Builder object to allow for chaining of calls to set
         *         methods
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the negative button text and its listener
         * 
         * @param negativeText
         *            The String
         * @param listener
         *            The DialogInterface.OnClickListener
         * @return This Builder object to allow for chaining of calls to set
         *         methods
         */
        public Builder setNegativeButton(String negativeText,
                OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Set the positive button text and its listener
         * 
         * @param positiveText
         *            The String
         * @param listener
         *            The DialogInterface.OnClickListener
         * @return This Builder object to allow for chaining of calls to set
         *         methods
         */
        public Builder setPositiveButton(String positiveText,
                OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the Dialog title
         * 
         * @param title
         *            The String
         * @return This Builder object to allow for chaining of calls to set
         *         methods
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }
    }
}
