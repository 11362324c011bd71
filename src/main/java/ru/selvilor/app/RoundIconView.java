/*
 * Shows a fit-center icon with 5dp padding on every side, loaded from the drawable named "ui_"
 * plus the given name and tinted by the given color.
 */
package ru.selvilor.app;

import android.content.Context;
import android.widget.ImageView;

/** Tinted icon looked up by drawable name, falling back to ui_radio. */
public class RoundIconView extends ImageView {
  public RoundIconView(Context context) {
    super(context);
    setScaleType(ScaleType.FIT_CENTER);
    setPadding(Design.dp(context, 5), Design.dp(context, 5),
        Design.dp(context, 5), Design.dp(context, 5));
  }

  public void configure(String name, int tint, String description) {
    int resource = getResources().getIdentifier("ui_" + name, "drawable",
        getContext().getPackageName());
    // getIdentifier returns 0 when no drawable has that name.
    if (resource == 0) {
      resource = getResources().getIdentifier("ui_radio", "drawable",
          getContext().getPackageName());
    }
    setImageResource(resource);
    // A tint equal to Design.SURFACE is replaced by Design.BLUE; every other tint is applied as
    // given.
    setColorFilter(tint == Design.SURFACE ? Design.BLUE : tint);
    setContentDescription(description);
    setFocusable(true);
  }
}
