// Audio focus and mute from the app; a renderer would apply them to its microphone track.
window.mayakCallPolicy = function (focus, muted) { window.mayakMicrophone = focus && !muted; };
