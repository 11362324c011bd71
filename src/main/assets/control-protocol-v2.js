// Part of a media renderer's engine; nothing to do without one.
