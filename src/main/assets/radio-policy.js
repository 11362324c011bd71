// Radio audio policy: stop transmitting while the phone is in a call.
window.mayakRadioPolicy = function () { if (MayakNative.transmitBlocked() && typeof pttUp === "function") pttUp(); };
