/*
 * Shows alert and confirm dialogs drawn by page script in a web view, and sends the user's answers
 * back to native callbacks. The show methods store their callback in a field and Base64-encode the
 * texts into a pipe-joined parameter. They then post a script that passes the parameter to the
 * page and calls the matching AbacusWindowDialogController function. The page answers through
 * JsBridge.execute, which picks a stored callback by action code, posts it to the controller's
 * handler, and for most codes hides the dialog and the window.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.response.AppHost;

import app.ui.CompletionCallback;
import app.ui.DialogListener;
import app.ui.VoidCallback;
import app.ui.ReadyCallback;
import app.ui.ResultCallback;
import app.ui.ToggleCallback;

import app.webbridge.DialogMessages;
import app.webbridge.DownloadTask;
import app.webbridge.NativeCallbackScript;
import app.webbridge.WebFileRequestRunnable;

import app.webbridge2.AppController;
import app.webbridge2.LoadManager;
import app.webbridge2.RequestManager;
import app.webbridge2.ScriptCallback;
import app.webbridge2.VoidJsCallback;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.data.ViewArea;

import java.util.HashMap;

import biz.source_code.base64Coder.Base64Coder;

public class HtmlWindowView extends RelativeLayout {
  public class JsBridge {
    /**
     * The web view argument is ignored, and the bridge works through the enclosing view's fields.
     */
    public JsBridge(WebView view) {

    }

    @JavascriptInterface
    public void execute(String param) {
      // param is a JSON object of strings. command is required, because a missing key gives null
      // and the split then throws. nativeRequest is optional and defaults to empty.
      HashMap<String, String> map = new Gson().fromJson(param, NativeCallbackScript.mapType);

      String command = map.get("command");
      String[] commandParts = command.split(":");

      String callerID = null;
      if (map.containsKey("callerID")) {
        callerID = map.get("callerID");
      }

      String nativeRequest = "";
      if (map.containsKey("nativeRequest")) {
        nativeRequest = map.get("nativeRequest");
      }

      // The command is split on colons. Its first part must start with ABACOM and its third part
      // is the action code, so ABACOM:x:CBC selects the confirm branch. A command with fewer than
      // three parts throws ArrayIndexOutOfBoundsException.
      if (commandParts[0].startsWith("ABACOM")) {
        switch (commandParts[2]) {
          case "ABC":
            if (alertCallback != null) {
              ((AppController) controller).handler.post(new Runnable() {
                @Override
                public void run() {
                  alertCallback.notifyReady();
                }
              });
            }
            break;
          case "CBC":
            // 0 means the yes button and any other integer means no. An empty nativeRequest throws
            // NumberFormatException.
            final boolean yesPressed = Integer.parseInt(nativeRequest) == 0;
            if (confirmCallback != null) {
              ((AppController) controller).handler.post(new Runnable() {
                @Override
                public void run() {
                  confirmCallback.onToggle(yesPressed);
                }
              });
            }
            break;
          case "IND":
            if (bridgeCallback != null) {
              ((AppController) controller).handler.post(new Runnable() {
                @Override
                public void run() {
                  bridgeCallback.notifyComplete();
                }
              });
            }
            // IND returns here, so the dialog and the window stay showing.
            return;
          case "OBC":
            final int optionIndex = Integer.valueOf(nativeRequest);
            if (selectCallback != null) {
              ((AppController) controller).handler.post(new Runnable() {
                @Override
                public void run() {
                  // selectCallback must be a ScriptCallback. The chosen index goes back to the
                  // page as the second argument of the built script.
                  ScriptCallback selectScript = (ScriptCallback) selectCallback;
                  String script = selectScript.callback.buildCallbackScript("", String.valueOf(optionIndex));
                  selectScript.webView.evaluateJavascript(script, null);
                }
              });
            }
            break;
          case "PBC":
            // nativeRequest is the Base64 text, a pipe, and then a flag where 0 means OK. For
            // example, <base64>|0 gives okPressed true and the script argument true|text.
            // inputCallback must be a VoidJsCallback.
            String[] payloadParts = nativeRequest.split("\\|");
            final String text = Base64Coder.decodeString(payloadParts[0].trim());
            final boolean okPressed = Integer.parseInt(payloadParts[1]) == 0;
            if (inputCallback != null) {
              ((AppController) controller).handler.post(new Runnable() {
                @Override
                public void run() {
                  VoidJsCallback inputScript = (VoidJsCallback) inputCallback;
                  String script = inputScript.callback.buildCallbackScript("", String.valueOf(okPressed) + "|" + text);
                  inputScript.webView.evaluateJavascript(script, null);
                }
              });
            }
            break;
          case "PCBC":
            // Tasks are only flagged while a dialogListener is set. The handler itself is not
            // called here.
            if (dialogListener != null) {
              // Flag the running tasks as cancelled
              WebFileRequestRunnable request = RequestManager.getInstance().currentRequest;
              if (request != null) {
                request.cancelled = true;
              }
              DownloadTask task = LoadManager.getInstance().currentTask;
              if (task != null) {
                task.cancelled = true;
              }
            }
            return;
          default:
            return;
        }

        // Only ABC, CBC, OBC and PBC reach this point.
        hideAll();
        ((AppController) controller).hideHtmlWindow();
      }
    }
  }

  public CompletionCallback bridgeCallback;
  public ReadyCallback alertCallback;
  public DialogListener dialogListener;
  public ToggleCallback confirmCallback;
  public VoidCallback inputCallback;
  public ResultCallback selectCallback;
  public WebView webView;
  public AppHost controller;

  public ViewArea viewArea;

  /**
   * Every field starts null. webView and controller must be assigned before any show or hide
   * method runs.
   */
  public HtmlWindowView(Context context) {
    super(context);

    bridgeCallback = null;
    alertCallback = null;
    dialogListener = null;
    confirmCallback = null;
    inputCallback = null;
    selectCallback = null;
    webView = null;
    controller = null;
    viewArea = null;
  }

  public HtmlWindowView(Context context, AttributeSet attrs) {
    super(context, attrs);

    bridgeCallback = null;
    alertCallback = null;
    dialogListener = null;
    confirmCallback = null;
    inputCallback = null;
    selectCallback = null;
    webView = null;
    controller = null;
    viewArea = null;
  }

  public HtmlWindowView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    bridgeCallback = null;
    alertCallback = null;
    dialogListener = null;
    confirmCallback = null;
    inputCallback = null;
    selectCallback = null;
    webView = null;
    controller = null;
    viewArea = null;
  }

  public WebView getWebView() {
    return webView;
  }

  public void hideAll() {
    ((AppController) controller).handler.post(new Runnable() {
      @Override
      public void run() {
        webView.evaluateJavascript("AbacusWindowDialogController.hideAll();", null);
      }
    });
  }

  public void showAlert(String message, int language, ReadyCallback alertCallback, String buttonTitle) {
    this.alertCallback = alertCallback;

    // A null or empty title falls back to the OK label for the given language.
    if (buttonTitle == null || buttonTitle.equals("")) {
      buttonTitle = DialogMessages.okLabel(language);
    }

    // Base64 output never contains a pipe, so the texts cannot clash with the separators when the
    // page splits the parameter.
    final String param = Base64Coder.encodeString(message) + "|" + Base64Coder.encodeString(buttonTitle);

    ((AppController) controller).handler.post(new Runnable() {
      @Override
      public void run() {
        String script = NativeCallbackScript.respondScript(param) + "AbacusWindowDialogController.showAlert();";
        webView.evaluateJavascript(script, null);

        ((AppController) controller).showHtmlWindow();
      }
    });
  }

  public void showConfirm(String message, ToggleCallback callback, int language, String yesLabel, String noLabel) {
    confirmCallback = callback;

    // Both labels are replaced only when yesLabel is null or empty, and a caller's noLabel is
    // dropped in that case. Every language other than 1 gets the Chinese labels.
    if (yesLabel == null || yesLabel.equals("")) {
      // Language 1 uses the English labels
      if (language == 1) {
        yesLabel = "Yes";
        noLabel = "No";
      } else {
        yesLabel = "是";
        noLabel = "否";
      }
    }

    final String param = Base64Coder.encodeString(message) + "|" + Base64Coder.encodeString(yesLabel) + "|" + Base64Coder.encodeString(noLabel);

    ((AppController) controller).handler.post(new Runnable() {
      @Override
      public void run() {
        String script = NativeCallbackScript.respondScript(param) + "AbacusWindowDialogController.showConfirm();";
        webView.evaluateJavascript(script, null);

        ((AppController) controller).showHtmlWindow();
      }
    });
  }
}
