package ru.selvilor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SosWidget extends AppWidgetProvider {

    public static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, SosWidget.class))) update(ctx, mgr, id);
    }

    /**
     * The large layout is used from a reported minimum height of 140 dp. A host that reports no
     * size gets the defaults 180 x 80.
     */
    private static void update(Context ctx, AppWidgetManager mgr, int id) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
        boolean large = minH >= 140;
        RemoteViews v = new RemoteViews(ctx.getPackageName(),
            large ? R.layout.widget_mayak_large : R.layout.widget_mayak);
        Intent intent = new Intent(ctx, SosConfirmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code 4100 + id keeps one PendingIntent per widget. With equal codes,
        // FLAG_UPDATE_CURRENT would make all widgets share one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 4100 + id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_button, pi);

        boolean logged = !Api.prefs(ctx).getString("token", "").isEmpty();
        boolean alarm = !Api.prefs(ctx).getString("alarm", "").isEmpty();

        // A missing token wins over any alarm state. A stored alarm shows whether the server
        // accepted it.
        String status = !logged ? "Войдите в Маяк"
            : alarm ? (Api.prefs(ctx).getBoolean("delivered", false)
            ? "Тревога принята сервером" : "Тревога ожидает связи")
            : "Нажмите для помощи";
        v.setTextViewText(R.id.widget_status, status);
        // Small widgets drop the logo below 150 dp width and the status below 130 dp. The large
        // layout always shows both.
        v.setViewVisibility(R.id.widget_logo, minW < 150 && !large ? android.view.View.GONE : android.view.View.VISIBLE);
        v.setViewVisibility(R.id.widget_status, minW < 130 && !large ? android.view.View.GONE : android.view.View.VISIBLE);
        mgr.updateAppWidget(id, v);
    }

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
    }

    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        update(ctx, mgr, id);
    }

}
