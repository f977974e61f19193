package app.webbridge2;

import app.response.AppHost;

/**
 * Loads a URL into the split-pane web view, then answers any pending bridge request with empty
 * arguments.
 */
public class LoadUrlTask implements Runnable
{
	public final EBookBridge owner;
	public final AppHost target;
    public final String url;

	public LoadUrlTask(EBookBridge owner, AppHost target, String url)
	{
		super();
		this.owner = owner;
		this.target = target;
        this.url = url;
	}

	@Override
	public void run()
	{
		try {
			AppController app = (AppController) this.target;
			app.coreView.getEBookPageView().getSplitPaneWebView().loadUrl(this.url);

            if ( this.owner.pendingWebView != null && this.owner.pendingRequest != null )
            {
                String scriptText = this.owner.pendingRequest.buildCallbackScript("", "");
                this.owner.pendingWebView.evaluateJavascript(scriptText, null);
            }
		} finally {
            this.owner.pendingWebView = null;
            this.owner.pendingRequest = null;
		}
	}
}
