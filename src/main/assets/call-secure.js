// Call engine, plainest form: joins the call, follows its state on the server and reports to MayakNative.
// Media itself (WebRTC) is a renderer's work and is not part of this page.
window.connect = function (token, call, peer) {
  var api = location.origin + window.MAYAK_API_PREFIX + "/api/v1", ready = false;
  MayakNative.event("joined", "");
  (function poll() {
    fetch(api + "/state", { headers: { Authorization: "Bearer " + token } }).then(function (r) { return r.json(); }).then(function (state) {
      var item = (state.calls || []).filter(function (c) { return c.id === call; })[0];
      if (!item || item.status === "ended") { MayakNative.event("left", ""); return; }
      MayakNative.event("call-state", item.status);
      if (item.status === "active" && !ready) { ready = true; MayakNative.event("media-ready", ""); MayakNative.status("На связи"); }
      window.callTimer = setTimeout(poll, 1000);
    }).catch(function () { window.callTimer = setTimeout(poll, 2000); });
  })();
};
window.shutdownCall = function () { clearTimeout(window.callTimer); };
