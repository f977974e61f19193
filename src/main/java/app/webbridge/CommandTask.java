package app.webbridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.AppController2;
import app.webbridge2.ActivityInvokeFallbackTask;
import app.webbridge2.ActivityInvokeTask;
import app.webbridge2.BackToMainViewTask;
import app.webbridge2.OrientationTask;

import biz.source_code.base64Coder.Base64Coder;

import java.util.Map;

public class CommandTask implements Runnable {

  public final AppHost callback;
  public final WebView webView;
  public final String command;
  public final NativeCallbackScript request;

  public CommandTask(AppHost callback, WebView webView, String command, NativeCallbackScript request) {
    this.callback = callback;
    this.webView = webView;
    this.command = command;
    this.request = request;
  }

  @Override
  public void run() {
    Runnable ret;
    try {
      // Command parameters arrive as a single "|"-separated string.
      switch (command) {
        case "SASFNV":
        case "setApplicationSettingForNativeView": {
          AppController2 controller = AppController2.getInstance();
          String[] parts = this.request.sourceName.split("\\|");
          controller.nativeViewSettings.put(Integer.valueOf(parts[0]), parts[1]);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "success");
          break;
        }
        case "STNV":
        case "swapToNativeView":
          ret = AppController2.getInstance().swapToNativeView(this.callback, this.webView, this.request);
          break;

        case "SMVS":
        case "setupModuleViewSetting":
          ret = AppController2.getInstance().setupModuleViewSetting(this.callback, this.webView, this.request);
          break;
        case "SMV":
        case "showModuleView":
          ret = AppController2.getInstance().showModuleView(this.callback);
          break;
        case "CM":
          ret = AppController2.getInstance().handleCm(this.callback, this.webView, this.request);
          break;
        case "SYPVS":
        case "setupYPViewSetting":
          ret = AppController2.getInstance().setupYPViewSetting(this.callback, this.webView, this.request);
          break;
        case "SYPV":
        case "showYPView":
          ret = AppController2.getInstance().showYPView(this.callback);
          break;
        case "SLK":
          ret = AppController2.getInstance().handleSlk(this.callback, this.webView, this.request);
          break;
        case "SYPD":
        case "setYPDimension": {
          AppController2 controller = AppController2.getInstance();
          Map map = (Map) new Gson().fromJson(this.request.sourceName, NativeCallbackScript.mapType);
          ((AppController) this.callback).coreView.getYPWebView().setDimension(map);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        }

        case "BTMV":
        case "backToMainView": {
          AppController2 controller = AppController2.getInstance();
          controller.setReturningToMainView(true);
          ret = new BackToMainViewTask(controller, this.webView, this.callback);
          break;
        }

        case "UM":
        case "updateModule":
          ret = AppController2.getInstance().updateModule(this.callback, this.webView, this.request);
          break;
        case "UNM":
        case "updateNativeModule":
          AppController2.getInstance();
          throw new RuntimeException("Action not supported at Android !");
        case "SUT":
        case "setUserToken": {
          // keeps the controller singleton initialised, as for every command
          AppController2.getInstance();
          String token = this.request.sourceName.split("\\|")[0].trim();
          AppController host = (AppController) this.callback;
          host.settings.setToken(token);
          host.refreshLoginStatus();
          ret = host.buildCallbackTask(this.webView, this.request, "true");
          break;
        }
        case "GUT":
        case "getUserToken": {
          AppController2.getInstance();
          String token = ((AppController) this.callback).settings.buildToken();
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, token);
          break;
        }

        case "RLA":
        case "reloadApplication":
          ret = new ActivityInvokeTask(AppController2.getInstance(), this.callback, this.webView, this.request);
          break;
        case "RTA":
        case "restartApplication":
          ret = new ActivityInvokeFallbackTask(AppController2.getInstance(), this.callback, this.webView, this.request);
          break;

        case "SDO": {
          AppController2 controller = AppController2.getInstance();
          int orientation = Integer.valueOf(this.request.sourceName.split("\\|")[0]);
          ret = new OrientationTask(controller, this.callback, orientation, this.request, this.webView);
          break;
        }
        case "SNEH":
          AppController2.getInstance();
          ((AppController) this.callback).splashWebView = this.webView;
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        case "SRVBK":
          AppController2.getInstance();
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        case "GMDT": {
          AppController2.getInstance();
          String data = Base64Coder.encodeString(((AppController) this.callback).settings.extraData);
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, data);
          break;
        }
        case "SMC": {
          AppController2 controller = AppController2.getInstance();
          controller.canChangeModule = this.request.sourceName.split("\\|")[0].equals("true");
          ret = ((AppController) this.callback).buildCallbackTask(this.webView, this.request, "true");
          break;
        }

        default:
          throw new Exception("No Suitable Commands is found !");

      }

    } catch (Throwable e) {
      ret = new NativeErrorReporter(e, this.callback, this.webView, this.request);
    }
    ((AppController) this.callback).postRunnable(ret);
  }
}
