/*
 * Loads pages into the YP web view. setPageDir fixes the root directory, and loadPage reads
 * <pageDir>/<appDir>/<group>/<name>.xml, takes its css entries and its contenthtml file, and
 * stores the results in AppState as "ypPageData". loadPage then writes an index.html under appDir
 * whose script and style links point at the app's local resource path. It returns a task that
 * hides the HTML window, loads that index into the YP page view and replies "true". The file work
 * in loadPage runs on the calling thread, and only the returned task touches WebViews.
 */
package app.webbridge2;

import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;
import biz.source_code.base64Coder.Base64Coder;

import java.io.File;
import java.util.HashMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class YpPageLoader {

    public static YpPageLoader instance;

    public static YpPageLoader getInstance() {

        if (instance == null) {

            instance = new YpPageLoader();

        }

        return instance;

    }

    public File pageDir;

    public YpPageLoader() {

        pageDir = null;

    }

    public Runnable setPageDir(AppHost host,
            WebView view,
            NativeCallbackScript request) {

        String[] args = request.nativeRequest.split("\\|");
        // Must be set before loadPage, which builds every path from pageDir.
        this.pageDir = FileUtils.resolvePath(
                ((AppController) host).settings,
                args[0]);

        return ((AppController) host).buildCallbackTask(view,
                request,
                "true");

    }

    public Runnable loadPage(AppHost host,
            WebView view,
            NativeCallbackScript request) {

        AppState.getInstance().setBusy(true);

        String data;
        String[] args = request.nativeRequest.split("\\|");

        String appDir = args[0];
        String group = args[1];
        String name = args[2];

        // The base data is "appDir|group|name". A found descriptor adds the Base64 css list and
        // the Base64 content HTML, giving five fields; otherwise three are sent.
        data = appDir + "|" + group + "|" + name;

        File mnltFile = new File(this.pageDir, appDir + "/" + group + "/" + name + ".xml");

        if (mnltFile.exists() && mnltFile.isFile()) {

            String cssList = "";
            String mnltText = FileUtils.readText(mnltFile);
            Source mnltSource = new Source(mnltText);
            // css entries are prefixed with the group folder name; for example, entries a.css and
            // b.css in group news give "news/a.css,news/b.css".
            String resourceFolder = mnltFile.getParentFile().getName() + "/";

            for (Element item : mnltSource.getAllElements("css")) {

                cssList = cssList.equals("")
                        ? resourceFolder + item.getContent().toString()
                        : cssList + "," + resourceFolder + item.getContent().toString();

            }

            // Uses the first contenthtml element, which names a file next to the descriptor.
            // Without one, get(0) throws IndexOutOfBoundsException to the caller.
            Element contentElement = mnltSource.getAllElements("contenthtml").get(0);
            String mnltFileName = contentElement.getContent().toString();
            String contentHTML = Base64Coder.encodeString(
                    FileUtils.readText(new File(mnltFile.getParentFile(), mnltFileName)));

            // The list is trimmed and then Base64-encoded, so commas inside it cannot clash with
            // the pipe-separated fields.
            cssList = Base64Coder.encodeString(cssList.trim());

            // Provide pageData in data slot
            data = data + "|" + cssList + "|" + contentHTML;

        }

        // Stored before the page loads so the page can read it.
        AppState.getInstance().putPageData(host, view, "ypPageData", data);

        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("appname", "YPPage");

        // The params, with appname set to YPPage, are built from the settings and Base64-encoded,
        // then kept under key 5 of nativeViewSettings.
        String encodedParams = Base64Coder.encodeString(
                AppState.getInstance().buildParams(
                        ((AppController) host).settings,
                        requestData));

        AppState.getInstance().nativeViewSettings.put(5, encodedParams);

        // index.html is overwritten on every call, since it is written with append set to false.
        File indexFile = new File(this.pageDir, appDir + "/index.html");

        String indexData
                = "<html>\n"
                + "    <head>\n"
                + "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
                + "        <meta name=\"DC.creator\" content=\"Sample Author, http://www.vendor.example/\">\n"
                + "        <meta name=\"format-detection\" content=\"telephone=no\">\n"
                + "        <link rel=\"stylesheet\" type=\"text/css\" href=\"%RESOURCE%/CSS/resource.css\"/>\n"
                + "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusNativeSystem.js\"></script>\n"
                + "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusStartup.js\"></script>\n"
                + "        <script type=\"text/javascript\" src=\"%RESOURCE%/JavaScript/AbacusCodec.js\"></script>\n"
                + "        <script type=\"text/javascript\" src=\"%RESOURCE%/lib/jQuery/jquery-min.js\"></script>\n"
                + "        <script language=JavaScript>\n"
                + "            document.oncontextmenu = function () {\n"
                + "                return false;\n"
                + "            };\n"
                + "        </script>\n"
                + "    </head>\n"
                + "    <body onload=\"AbacusStartup.loadDocument();\" style=\"margin:0;\">\n"
                + "         <div id=\"nativeSystemLanguageUID\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\">"
                + "1"
                + "</div>\n"
                + "         <div id=\"nativeRequest\" class=\"nativeRequestParameter\" style=\"position: absolute; display: none;\"></div>\n"
                + "         <div id=\"nativeRespond\" style=\"position: absolute; display: none;\"></div>\n"
                + "    </body>\n"
                + "</html>";

        indexData = indexData.replaceAll(
                "%RESOURCE%/",
                "file://" + FileUtils.toFileUrlPath(new File(((AppController) host).settings.localPath)));

        FileUtils.writeText(indexFile, indexData, false);

        final String filePath = "file://" + FileUtils.toFileUrlPath(indexFile);

        return new Runnable() {
            @Override
            public void run() {

                // Change to yppage html
                ((AppController) host).hideHtmlWindow();

                WebView webView = ((AppController) host).coreView.getYPWebView().getPageView();
                webView.loadUrl("about:blank");
                // The path is computed before the task is returned and is loaded into the YP page
                // view, not into the requesting view.
                webView.loadUrl(filePath);

                String script = request.buildCallbackScript("", "true");
                // The callback goes to the web view that made the request.
                view.evaluateJavascript(script, null);

            }

        };

    }

}
