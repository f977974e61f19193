/*
 * Runs one named command sent from a web page and turns it into a single runnable for the host.
 * run() matches the command, by short code or long name, to a branch that either updates the
 * shared AppState singleton or host settings and builds a callback reply, or creates a dedicated
 * task for that action. Any throwable from a branch, including an unknown command, is turned into
 * a NativeErrorReporter instead. The resulting runnable is then passed to the host's postRunnable,
 * and every branch that casts the callback expects it to be an AppController.
 */
package app.webbridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AppState;
import app.webbridge2.RestartApplicationTask;
import app.webbridge2.ReloadApplicationTask;
import app.webbridge2.BackToMainViewTask;
import app.webbridge2.OrientationTask;

import biz.source_code.base64Coder.Base64Coder;

import java.util.Map;

public class CommandTask implements Runnable {

  public final AppHost callback;
  public final WebView webView;
  public final String command;
  /**
   * Supplies the payload string nativeRequest and is passed on to each reply or task, so the
   * answer goes back to this request.
   */
  public final NativeCallbackScript request;

  public CommandTask(AppHost callback, WebView webView, String command, NativeCallbackScript request) {
    this.callback = callback;
    this.webView = webView;
    this.command = command;
    this.request = request;
  }

  @Override
  public void run() {
    // Every branch either assigns this or throws, and the catch assigns it too, so it is always
    // set before posting.
    Runnable ret;
    try {
      // Command parameters arrive as a single "|"-separated string.
      switch (command) {
        case "SASFNV":
        case "setApplicationSettingForNativeView": {
          AppState controller = AppState.getInstance();
          String[] parts = this.request.nativeRequest.split("\\|");
          // The first segment becomes an integer key and the second its value, so "3|home" stores
          // 3 mapped to "home"; a payload without "|" or a non-numeric key throws and is reported
          // through the catch below.
          controller.nativeViewSettings.put(Integer.valueOf(parts[0]), parts[1]);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "success");
          break;
        }
        case "STNV":
        case "swapToNativeView":
          ret = AppState.getInstance().swapToNativeView(this.callback, this.webView, this.request);
          break;

        case "SMVS":
        case "setupModuleViewSetting":
          ret = AppState.getInstance().setupModuleViewSetting(this.callback, this.webView, this.request);
          break;
        case "SMV":
        case "showModuleView":
          ret = AppState.getInstance().showModuleView(this.callback);
          break;
        case "CM":
          ret = AppState.getInstance().changeModule(this.callback, this.webView, this.request);
          break;
        case "SYPVS":
        case "setupYPViewSetting":
          ret = AppState.getInstance().setupYPViewSetting(this.callback, this.webView, this.request);
          break;
        case "SYPV":
        case "showYPView":
          ret = AppState.getInstance().showYPView(this.callback);
          break;
        case "SLK":
          ret = AppState.getInstance().handleSlk(this.callback, this.webView, this.request);
          break;
        case "SYPD":
        case "setYPDimension": {
          AppState controller = AppState.getInstance();
          // The payload must be a JSON object; it is parsed into a Map with the type declared on
          // NativeCallbackScript.
          Map map = new Gson().fromJson(this.request.nativeRequest, NativeCallbackScript.mapType);
          ((AppController) this.callback).coreView.getYPWebView().setDimension(map);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        }

        case "BTMV":
        case "backToMainView": {
          AppState controller = AppState.getInstance();
          // The flag is set before the task is built, so the state already shows a return in
          // progress when the task runs.
          controller.setReturningToMainView(true);
          ret = new BackToMainViewTask(controller, this.webView, this.callback);
          break;
        }

        case "UM":
        case "updateModule":
          ret = AppState.getInstance().updateModule(this.callback, this.webView, this.request);
          break;
        case "UNM":
        case "updateNativeModule":
          AppState.getInstance();
          // This command always fails, and the catch below turns the exception into an error
          // report.
          throw new RuntimeException("Action not supported at Android !");
        case "SUT":
        case "setUserToken": {
          // keeps the controller singleton initialised, as for every command
          AppState.getInstance();
          // Only the first segment is used, trimmed, so " abc |x" gives "abc".
          String token = this.request.nativeRequest.split("\\|")[0].trim();
          AppController host = (AppController) this.callback;
          host.settings.setToken(token);
          // Called after the token is stored so the login status is worked out from the new token.
          host.refreshLoginStatus();
          ret = host.buildCallbackTask(this.webView, this.request, "true");
          break;
        }
        case "GUT":
        case "getUserToken": {
          AppState.getInstance();
          String token = ((AppController) this.callback).settings.buildToken();
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, token);
          break;
        }

        case "RLA":
        case "reloadApplication":
          ret = new ReloadApplicationTask(AppState.getInstance(), this.callback, this.webView, this.request);
          break;
        case "RTA":
        case "restartApplication":
          ret = new RestartApplicationTask(AppState.getInstance(), this.callback, this.webView, this.request);
          break;

        case "SDO": {
          AppState controller = AppState.getInstance();
          // "1|x" gives orientation 1; a non-numeric first segment throws and is reported.
          int orientation = Integer.valueOf(this.request.nativeRequest.split("\\|")[0]);
          ret = new OrientationTask(controller, this.callback, orientation, this.request, this.webView);
          break;
        }
        case "SNEH":
          AppState.getInstance();
          ((AppController) this.callback).splashWebView = this.webView;
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        case "SRVBK":
          AppState.getInstance();
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        case "GMDT": {
          AppState.getInstance();
          // The extra data is Base64-encoded before it is sent back as the reply.
          String data = Base64Coder.encodeString(((AppController) this.callback).settings.extraData);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, data);
          break;
        }
        case "SMC": {
          AppState controller = AppState.getInstance();
          // Only the exact text "true" enables module changes; "TRUE" or "1" disables them.
          controller.canChangeModule = this.request.nativeRequest.split("\\|")[0].equals("true");
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        }

        default:
          // An unmatched command takes the same error path as a failed one.
          throw new Exception("No Suitable Commands is found !");

      }

    } catch (Throwable e) {
      // Catching Throwable also covers errors and failed casts of the callback inside the switch.
      ret = new NativeErrorReporter(e, this.callback, this.webView, this.request);
    }
    ((AppController) this.callback).postRunnable(ret);
  }
}
