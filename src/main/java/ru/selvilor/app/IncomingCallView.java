/*
 * Builds an incoming-call ringing screen as one vertical column. From top to bottom it holds a
 * label, a circular initial, the caller's name, a secure-call caption, a row of decline and answer
 * orbs, and a row of text links. Every control only runs the Runnable passed in for it. The view
 * keeps no state, and the video flag only changes labels and adds the audio-only link.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.Locale;

/**
 * Ringing screen for an incoming call: the caller, answer and decline orbs, a text reply and, for
 * a video call, an audio-only answer. Built from a plain Context so it also works as an overlay.
 */
public class IncomingCallView extends LinearLayout {
    public IncomingCallView(Context context, String peerName, boolean video, Runnable onDecline,
                            Runnable onAccept, Runnable onQuickReply, Runnable onAudioOnly) {
        super(context);
        // A null or blank name falls back to "Собеседник", so substring(0, 1) always has a
        // character to take.
        String name = peerName == null || peerName.trim().isEmpty() ? "Собеседник" : peerName;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(0xFFF5FAF7);
        setPadding(dp(24), dp(54), dp(24), dp(40));
        addView(text(video ? "МАЯК · ВХОДЯЩИЙ ВИДЕОЗВОНОК" : "МАЯК · ВХОДЯЩИЙ ЗВОНОК", 13f, 0xFF367354, true));
        // Spacers weighted .45 and 1 split the spare height. The caller block therefore sits about
        // 31% of the way down (.45 / 1.45).
        addView(new Space(context), new LayoutParams(1, 0, .45f));
        TextView avatar = text(name.substring(0, 1).toUpperCase(Locale.ROOT), 42f, 0xFF087B4A, true);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFE3F2E9);
        avatar.setBackground(circle);
        addView(avatar, new LayoutParams(dp(104), dp(104)));
        TextView title = text(name, 30f, 0xFF101B14, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(20), 0, dp(8));
        addView(title, new LayoutParams(-1, -2));
        addView(text(video ? "🔒  Защищённый видеозвонок" : "🔒  Защищённый звонок", 14f, 0xFF087B4A, false));
        addView(new Space(context), new LayoutParams(1, 0, 1));
        LinearLayout orbs = new LinearLayout(context);
        // Width 0 with weight 1 gives the two orbs equal halves of the row.
        orbs.addView(orb(false, "Отклонить", onDecline), new LayoutParams(0, -2, 1));
        orbs.addView(orb(true, video ? "Ответить с видео" : "Ответить", onAccept), new LayoutParams(0, -2, 1));
        addView(orbs, new LayoutParams(-1, -2));
        LinearLayout links = new LinearLayout(context);
        links.addView(link("Ответить сообщением", onQuickReply), new LayoutParams(0, dp(48), 1));
        // On a voice call the quick-reply link fills the whole row, and onAudioOnly is never used.
        if (video) links.addView(link("Только аудио", onAudioOnly), new LayoutParams(0, dp(48), 1));
        addView(links, new LayoutParams(-1, -2));
    }

    /**
     * Converts dp with the view's own context, so the view needs no Activity.
     */
    private int dp(float value) { return Design.dp(getContext(), value); }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    private View orb(boolean answer, String label, Runnable click) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        CallActionButton button = new CallActionButton(getContext(), answer);
        button.setContentDescription(label);
        button.setOnClickListener(view -> click.run());
        cell.addView(button, new LayoutParams(dp(76), dp(76)));
        TextView caption = text(label, 12f, 0xFF101B14, false);
        caption.setPadding(0, dp(8), 0, dp(12));
        cell.addView(caption, new LayoutParams(-1, -2));
        return cell;
    }

    private View link(String label, Runnable click) {
        TextView view = text(label, 14f, 0xFF087B4A, true);
        view.setOnClickListener(v -> click.run());
        return view;
    }
}
