/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with AlertDialogs built on the
 * stored context, using fixed Chinese titles and button labels. Each handler returns true, which
 * tells the WebView that the page's call is handled here, and the page waits until the JsResult is
 * resolved. The dialogs are non-cancelable, so back presses and outside taps cannot dismiss them,
 * and a button press is the only thing that confirms or cancels the result.
 */
package com.zalveno.qdguanghan.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class DialogChromeClient extends WebChromeClient {
  private Context context;


  /**
   * Every dialog is built on this context, so it has to be one that can show windows, such as an
   * activity.
   */
  public DialogChromeClient(Context ctx) {
    context = ctx;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }
        }).setCancelable(false).show();
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message,
      final JsResult result) {

    new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.cancel();
          }
        }).setCancelable(false).show();
    return true;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message,
      String defaultValue, final JsPromptResult result) {

    // The single-line input is prefilled with the page's default value. Confirming returns
    // whatever text is left in it, while cancelling reports no value.
    final EditText input = new EditText(view.getContext());
    input.setSingleLine();
    input.setText(defaultValue);
    new AlertDialog.Builder(context).setView(input).setTitle("温馨提示").setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.confirm(input.getText().toString());
          }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.cancel();
          }
        }).setCancelable(false).show();

    return true;
  }

}
