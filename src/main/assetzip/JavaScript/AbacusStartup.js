/*
 * AbacusStartup.loadDocument(): body onload of the YP index page (YpPageLoader). Reads the page data
 * "ypPageData" = appDir|group|name|b64(css list, comma-separated, relative to this page)|b64(content html)
 * with ABACOM:GAS, links the style sheets and shows the content.
 */
var AbacusStartup = {
  loadDocument: function () {
    AbacusNative.call("ABACOM:GAS", "ypPageData", function (data) {
      var fields = data.split("|");
      if (fields.length < 5) return;
      AbacusCodec.decode(fields[3]).split(",").forEach(function (href) {
        if (!href) return;
        var link = document.createElement("link");
        link.rel = "stylesheet";
        link.href = href;
        document.head.appendChild(link);
      });
      var content = document.createElement("div");
      content.id = "content";
      content.innerHTML = AbacusCodec.decode(fields[4]);
      document.body.appendChild(content);
    });
  }
};
