/*
 * Dispatches one named bridge command from a web page to the shared MdmManager singleton, then
 * hands the resulting task back to the controller. run maps the command string, either a short
 * code or its long alias, to a Runnable: a callback task built by the AppController, an
 * ExchangeDataTask, a SetVisibilityTask, or a task returned by MdmManager. Some branches change
 * manager state first, storing the calling WebView and its callback as the pending pair, or adding
 * or removing the WebView in the manager's webViews. Any exception, including an unknown command,
 * is turned into a NativeErrorReporter, so one runnable is posted through postRunnable either way.
 */
package app.webbridge;

import android.webkit.WebView;

import app.response.AppHost;
import app.response.NativeErrorReporter;
import app.webbridge2.AppController;
import app.webbridge2.ExchangeDataTask;
import app.webbridge2.MdmManager;
import app.webbridge2.SetVisibilityTask;

import biz.source_code.base64Coder.Base64Coder;

public class CommandRunnable implements Runnable {

    /**
     * Must be an AppController at run time, because run casts it both to build callback tasks and
     * to post the result.
     */
    public final AppHost callback;
    public final WebView webView;
    public final String command;
    /**
     * Callback descriptor of the calling script; its nativeRequest holds the pipe-separated
     * parameters read by the visibility commands.
     */
    public final NativeCallbackScript args;

    public CommandRunnable(AppHost callback, WebView webView, String commandName, NativeCallbackScript args) {
        this.command = commandName;
        this.args = args;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Assigned by exactly one switch branch or by the catch block, so it is always set before
        // posting.
        Runnable request;
        try {
            // A null command makes the string switch throw NullPointerException, which ends in the
            // error reporter like any other failure.
            switch (command) {
                // GMS and getMDMStatus reply with the manager's exchangeData, Base64-encoded, as
                // the callback result.
                case "GMS": {
                    request = ((AppController) callback).buildCallbackTask(webView, args, Base64Coder.encodeString(MdmManager.getInstance().exchangeData));
                }
                break;
                // FSM and forceStopMDM store this WebView and callback as the manager's pending
                // pair, replacing any earlier pair, before building the task.
                case "FSM": {
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.pendingWebView = webView;
                    mdm.pendingCallback = args;
                    request = new ExchangeDataTask(mdm, callback, webView, args);
                }
                break;
                case "SMS": {                    
                    request = MdmManager.getInstance().parseExchangeData(callback, webView, args);                    
                }
                break;
                case "SSS": {                    
                    request = MdmManager.getInstance().setLoggedIn(callback, webView, args);                    
                }
                break;
                case "SMVV": {                    
                    MdmManager mdm = MdmManager.getInstance();
                    // Only the first pipe-separated field decides visibility, compared
                    // case-sensitively: "true|x" gives true, while "TRUE" or "1" give false.
                    boolean visible = args.nativeRequest.split("\\|")[0].equals("true");
                    request = new SetVisibilityTask(mdm, callback, visible, args, webView);                    
                }
                break;
                case "FFSM": {                    
                    request = MdmManager.getInstance().runPendingExchange(callback);                    
                }
                break;
                // SEDH and setExchangeDataHandler register the WebView in the manager's webViews
                // and reply "true"; CEDH and clearExchangeDataHandler remove it the same way.
                case "SEDH": {                    
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.webViews.add(webView);
                    request = ((AppController) callback).buildCallbackTask(webView, args, "true");                    
                }
                break;
                case "CEDH": {                    
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.webViews.remove(webView);
                    request = ((AppController) callback).buildCallbackTask(webView, args, "true");                    
                }
                break;
                case "NEDH": {  
                    request = MdmManager.getInstance().createExchangeTask(callback, webView, args);                    
                }
                break;
                // The long-named cases below repeat the short-code cases one for one, so a change
                // to one branch needs the same change in its twin.
                case "getMDMStatus": {                    
                    request = ((AppController) callback).buildCallbackTask(webView, args, Base64Coder.encodeString(MdmManager.getInstance().exchangeData));
                }
                break;
                case "setMDMStatus": {                    
                    request = MdmManager.getInstance().parseExchangeData(callback, webView, args);                    
                }
                break;
                case "setStudentSynchronized": {                    
                    request = MdmManager.getInstance().setLoggedIn(callback, webView, args);                    
                }
                break;
                case "setMDMViewVisible": {                    
                    MdmManager mdm = MdmManager.getInstance();
                    boolean visible = args.nativeRequest.split("\\|")[0].equals("true");
                    request = new SetVisibilityTask(mdm, callback, visible, args, webView);                    
                }
                break;
                case "forceStopMDM": {                    
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.pendingWebView = webView;
                    mdm.pendingCallback = args;
                    request = new ExchangeDataTask(mdm, callback, webView, args);                    
                }
                break;
                case "finishForceStopMDM": {   
                    request = MdmManager.getInstance().runPendingExchange(callback);
                }
                break;
                case "setExchangeDataHandler": {  
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.webViews.add(webView);
                    request = ((AppController) callback).buildCallbackTask(webView, args, "true");                    
                }
                break;
                case "clearExchangeDataHandler": {  
                    MdmManager mdm = MdmManager.getInstance();
                    mdm.webViews.remove(webView);
                    request = ((AppController) callback).buildCallbackTask(webView, args, "true");                    
                }
                break;
                case "noticeExchangeDataHandler": { 
                    request = MdmManager.getInstance().createExchangeTask(callback, webView, args);                    
                }
                break;
                // Unknown commands are raised here so that they reach the page through the same
                // error-reporter path as real failures.
                default: {
                    throw new Exception("No Suitable Commands is found !");
                }
            }

        } catch (Exception e) {
            // Failures are not thrown out of run; they become a NativeErrorReporter that is posted
            // like any other result.
            request = new NativeErrorReporter(e, callback, webView, args);
        }
        ((AppController) callback).postRunnable(request);
    }

}
