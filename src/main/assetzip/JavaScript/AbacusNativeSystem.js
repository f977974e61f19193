/*
 * AbacusNativeSystem: the page side of window.abacusCommand.
 * AbacusNative.call("ABACOM:<NS>:<CMD>" or "ABACOM:<CMD>", nativeRequest, done) sends
 * {"command", "callerID", "nativeRequest", "returnError": "false"}; the app writes the answer into
 * #nativeRespond and calls window.nativeCallBack(callerID), which hands the text to done(answer).
 */
var AbacusNative = (function () {
  var lastId = 0, waiting = {};

  window.nativeCallBack = function (callerID) {
    var done = waiting[callerID], respond = document.getElementById("nativeRespond");
    delete waiting[callerID];
    if (done) done(respond ? respond.textContent : "");
  };

  return {
    call: function (command, nativeRequest, done) {
      var callerID = "c" + (++lastId);
      if (done) waiting[callerID] = done;
      window.abacusCommand.execute(JSON.stringify({
        command: command, callerID: callerID, nativeRequest: nativeRequest || "", returnError: "false"
      }));
    }
  };
})();
