// Signalling encryption through the app's keys (MayakNative.secure*), for a renderer that sends signalling.
window.MayakSecure = {
  ensure: function () { return JSON.parse(MayakNative.secureEnsure()); },
  encrypt: function (peer, text, context) { return JSON.parse(MayakNative.secureEncrypt(JSON.stringify(peer), text, context)); },
  decrypt: function (envelope, user, device, context) { return JSON.parse(MayakNative.secureDecrypt(JSON.stringify(envelope), user, device, context)); }
};
