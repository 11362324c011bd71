// Video commands from the app; with no video renderer each one settles at once.
window.MayakCallVideo = {};
["request", "resumeIfBackground", "respond", "toggle", "forceVideo", "requestPriorityVideo", "respondPriorityVideo",
 "stop", "showLenses", "flip", "pause", "selectLens"].forEach(function (name) { MayakCallVideo[name] = function () { return Promise.resolve(); }; });
