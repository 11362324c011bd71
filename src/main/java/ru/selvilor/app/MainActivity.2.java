package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import org.json.JSONObject;

/**
 * Entry screen. It turns app.example group and invitation links into actions and draws the
 * phone/PIN login form.
 */
public class MainActivity extends MayakActivity {

    private LinearLayout body;
    private ScrollView mainScroll;
    private LinearLayout root;
    private JSONObject state;
    private LinearLayout toolbar;
    private final int ink = Design.INK;
    private final int muted = Design.MUTED;
    private final int blue = Design.BLUE;
    private final int green = Design.BLUE;
    private String screen = "home";

    /**
     * Accepts only https links to app.example shaped link/g/<token> or link/join-group/<token>,
     * with exactly three path segments. Returns false for anything else so the caller can try
     * other link types.
     */
    private boolean handleGroupIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"https".equals(uri.getScheme()) || !"app.example".equalsIgnoreCase(uri.getHost())) return false;
        List<String> path = uri.getPathSegments();
        // Any other path shape yields an empty token, which fails the hex check below.
        String token = path.size() == 3 && "link".equals(path.get(0)) && ("g".equals(path.get(1)) || "join-group".equals(path.get(1))) ? path.get(2) : "";
        // Group links carry a 64-character hex token
        if (!token.matches("[a-f0-9]{64}")) return false;
        // Clearing the data stops a later pass over this same intent from handling the link again.
        intent.setData(null);
        // The token is parked in prefs rather than passed along, so openPendingGroup can still use
        // it after the user has logged in.
        Api.prefs(this).edit().putString("pending_group_link", token).apply();
        // An empty stored session token means no one is logged in. In that case the login form is
        // shown and the group preview waits.
        if (Api.prefs(this).getString("token", "").isEmpty()) login(); else openPendingGroup();
        return true;
    }

    /**
     * One-shot: the pref is removed before launching, so each stored link opens the preview at
     * most once. Returns false when nothing is pending. Otherwise it finishes this activity.
     */
    private boolean openPendingGroup() {
        String token = Api.prefs(this).getString("pending_group_link", "");
        if (token.isEmpty()) return false;
        Api.prefs(this).edit().remove("pending_group_link").apply();
        startActivity(new Intent(this, GroupActivity.class).putExtra("mode", "preview").putExtra("link_token", token));
        finish();
        return true;
    }

    /**
     * Group links are checked first. Invitation links are link/i/<token>; extra path segments are
     * ignored and the token's format is not checked here.
     */
    private boolean handleInviteIntent(Intent intent) {
        if (handleGroupIntent(intent)) return true;
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !"app.example".equalsIgnoreCase(uri.getHost())) return false;
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"link".equals(path.get(0)) || !"i".equals(path.get(1))) return false;
        String token = path.get(2);
        intent.setData(null);
        // The login form is drawn first, so it stays on screen behind the dialog and remains there
        // if the user cancels.
        login();
        new AlertDialog.Builder(this).setTitle("Вход по приглашению")
                .setMessage("Войти в аккаунт по этой ссылке-приглашению?")
                .setPositiveButton("Войти", (dialog, which) -> {
                    toast("Подключаем аккаунт…");
                    task(() -> {
                        // Redeeming here always goes to the fixed app.example base with no session
                        // token, not to Api.base. The token in the reply is saved together with
                        // that base.
                        JSONObject reply = Api.call("https://app.example/link", "", "POST", "/invitations/redeem", Api.obj("token", token));
                        return saveLogin("https://app.example/link", reply, reply.getString("token"));
                    }, this::loginDone);
                })
                .setNegativeButton("Отмена", null)
                .show();
        return true;
    }

    /**
     * The positive button's listener is replaced once the dialog is shown. As a result an empty
     * input or a failed request leaves the dialog open, and it is dismissed only from the reply
     * callback.
     */
    private void legacyAccess() {
        EditText input = input("Ссылка-приглашение или старый код", false);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Вход по ссылке или старому коду").setView(input)
                .setPositiveButton("Войти", null).setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(result -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) { input.setError("Вставьте приглашение"); return; }
            // The base and invite are read on the UI thread before the background task starts.
            String base = Api.base(this); String invite = inviteToken(value);
            task(() -> {
                JSONObject raw;
                String tokenValue;
                if (false) {
                    raw = Api.call(base, "", "POST", "/invitations/redeem", Api.obj("token", !invite.isEmpty() ? invite : value));
                    tokenValue = raw.getString("token");
                } else if (invite.isEmpty()) {
                    // Not an invitation link: treat the input as an old session code
                    raw = Api.call(base, value, "GET", "/session", null);
                    tokenValue = value;
                } else {
                    raw = Api.call(base, "", "POST", "/invitations/redeem", Api.obj("token", invite));
                    tokenValue = raw.getString("token");
                }
                return saveLogin(base, raw, tokenValue);
            }, reply -> { dialog.dismiss(); loginDone(reply); });
        }));
        dialog.show();
    }

    /**
     * Clears the main-screen fields, so nothing keeps a reference to views that setContentView is
     * about to replace.
     */
    private void login() {
        screen = "login";
        state = null; root = null; body = null; toolbar = null; mainScroll = null;
        Design.window(this);
        FrameLayout stage = new FrameLayout(this); stage.addView(new MayakBackdropView(this), new FrameLayout.LayoutParams(-1,-1));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setVerticalScrollBarEnabled(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(28), dp(18), dp(28), dp(28));
        page.addView(column, new FrameLayout.LayoutParams(-1, -1)); stage.addView(page, new FrameLayout.LayoutParams(-1, -1)); setContentView(stage);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.griffin_icon_link); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(oval(0xFF061F13, 0xFF53EE91)); logo.setClipToOutline(true);
        // The logo is 220dp square under the green theme and 96dp otherwise.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(Design.green() ? 220 : 96), dp(Design.green() ? 220 : 96));
        logoParams.setMargins(0, dp(6), 0, dp(2));
        column.addView(logo, logoParams);
        TextView title = text("Маяк Связь", 32, ink, true); title.setGravity(Gravity.CENTER); title.setLetterSpacing(0.025f);
        column.addView(title, new LinearLayout.LayoutParams(-1, dp(56)));
        TextView uppercase = text("З А Щ И Щ Ё Н Н А Я   С В Я З Ь", 10, muted, false); uppercase.setGravity(Gravity.CENTER);
        column.addView(uppercase, new LinearLayout.LayoutParams(-1, dp(32)));
        TextView tagline = text("СООБЩЕНИЯ · ЗВОНКИ · E2EE", 11, green, true); tagline.setGravity(Gravity.CENTER);
        column.addView(tagline, new LinearLayout.LayoutParams(-1, dp(28)));

        EditText phone = input("Телефон +7XXXXXXXXXX", false), pin = input("PIN / пароль", true);
        phone.setText(Api.prefs(this).getString("last_login", ""));
        for(EditText e:new EditText[]{phone,pin}){ GradientDrawable bg=Design.surface(this,Design.green()?0x99041910:Design.SURFACE_2,22); bg.setStroke(dp(1),0xFF42D77E); e.setBackground(bg); e.setTextColor(ink); e.setHintTextColor(muted); e.setPadding(dp(18),0,dp(18),0); }
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, dp(56)); phoneParams.setMargins(0, dp(8), 0, 0); column.addView(phone, phoneParams); LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, dp(56)); pinParams.setMargins(0, dp(8), 0, 0); column.addView(pin, pinParams);
        Button join = button("Войти", blue, () -> {
            String identifier = phone.getText().toString().trim(), credential = pin.getText().toString();
            if(identifier.isEmpty()){ phone.setError("Введите телефон или логин"); return; }
            // Input starting with "+" must be +7 plus exactly ten digits, for example +79991234567
            // (12 characters). Input without "+" is sent as a login name without checks.
            if(identifier.startsWith("+") && !identifier.matches("\\+7\\d{10}")){ phone.setError("Формат: +7XXXXXXXXXX"); return; }
            // The credential is not trimmed, so spaces count toward the six-character minimum.
            if(credential.length()<6){ pin.setError("Введите PIN или пароль"); return; }
            // last_login is written only after Api.call returns, and it is lowercased, so the
            // prefilled field shows the lowercase form.
            String base=Api.base(this); task(() -> { JSONObject r=Api.call(base,"","POST","/login",Api.obj("username",identifier,"password",credential)); Api.prefs(this).edit().putString("last_login",identifier.toLowerCase()).apply(); return saveLogin(base,r,r.getString("token")); }, this::loginDone);
        });
        GradientDrawable joinBg=shape(0xFF08733E,28); joinBg.setStroke(dp(1),0xFF5FF8A0); join.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),joinBg,null)); join.setTextSize(18); LinearLayout.LayoutParams joinParams=new LinearLayout.LayoutParams(-1,dp(56)); joinParams.setMargins(0,dp(12),0,dp(2)); join.setLayoutParams(joinParams); column.addView(join);
        TextView forgot=text("Забыли PIN?",14,0xFF63F0A0,true); forgot.setGravity(Gravity.CENTER); forgot.setPadding(0,dp(10),0,dp(10));
        forgot.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("Восстановление PIN").setMessage("Если PIN забыт, администратор может выдать новый PIN в карточке пользователя. Также можно войти по действующей ссылке-приглашению.").setPositiveButton("Войти по приглашению",(d,w)->legacyAccess()).setNegativeButton("Закрыть",null).show());
        column.addView(forgot,new LinearLayout.LayoutParams(-1,dp(50)));
        TextView legacy=text("Войти по ссылке / старому коду", 13, 0xFFBAD0C1, false); legacy.setGravity(Gravity.CENTER); legacy.setOnClickListener(view->legacyAccess()); column.addView(legacy,new LinearLayout.LayoutParams(-1,dp(36)));
        TextView update=text("↻   Проверить обновления", 13, 0xFF93B7A0, false); update.setGravity(Gravity.CENTER); update.setPadding(0,dp(8),0,dp(8));
        update.setOnClickListener(view -> UpdateManager.check(this, true)); column.addView(update,new LinearLayout.LayoutParams(-1,dp(50)));
    }

    /**
     * Same form as login, but with hard-coded colours, a fixed 220dp logo and a 40sp title instead
     * of Design theming.
     */
    private void legacyLogin() {
        screen = "login";
        state = null; root = null; body = null; toolbar = null; mainScroll = null;
        getWindow().setStatusBarColor(0xFF00120A);
        getWindow().setNavigationBarColor(0xFF00120A);
        FrameLayout stage = new FrameLayout(this);
        stage.addView(new MayakBackdropView(this), new FrameLayout.LayoutParams(-1, -1));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setVerticalScrollBarEnabled(false);
        page.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(28), dp(18), dp(28), dp(28));
        page.addView(content, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
        setContentView(stage);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.griffin_icon_link);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(oval(0xFF061F13, 0xFF53EE91));
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(220), dp(220));
        logoParams.setMargins(0, dp(6), 0, dp(2));
        content.addView(logo, logoParams);

        TextView product = text("Маяк Связь", 40, 0xFFFFFFFF, true);
        product.setGravity(Gravity.CENTER);
        product.setLetterSpacing(0.025f);
        content.addView(product, new LinearLayout.LayoutParams(-1, dp(56)));
        TextView subtitle = text("З А Щ И Щ Ё Н Н А Я   С В Я З Ь", 10, 0xFFA6C9B2, false);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(32)));
        TextView tagline = text("СООБЩЕНИЯ · ЗВОНКИ · E2EE", 11, 0xFF5FE996, true);
        tagline.setGravity(Gravity.CENTER);
        content.addView(tagline, new LinearLayout.LayoutParams(-1, dp(28)));

        EditText phone = input("Телефон +7XXXXXXXXXX", false);
        EditText pin = input("PIN / пароль", true);
        phone.setText(Api.prefs(this).getString("last_login", ""));
        for (EditText field : new EditText[]{phone, pin}) {
            GradientDrawable bg = shape(0x99041910, 22);
            bg.setStroke(dp(1), 0xFF42D77E);
            field.setBackground(bg);
            field.setTextColor(0xFFFFFFFF);
            field.setHintTextColor(0xFF8BAB98);
            field.setPadding(dp(18), 0, dp(18), 0);
        }
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, dp(56));
        phoneParams.setMargins(0, dp(8), 0, 0);
        content.addView(phone, phoneParams);
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(-1, dp(56));
        pinParams.setMargins(0, dp(8), 0, 0);
        content.addView(pin, pinParams);

        Button login = button("Войти", blue, () -> {
            String identifier = phone.getText().toString().trim();
            String credential = pin.getText().toString();
            if (identifier.isEmpty()) { phone.setError("Введите телефон или логин"); return; }
            if (identifier.startsWith("+") && !identifier.matches("\\+7\\d{10}")) { phone.setError("Формат: +7XXXXXXXXXX"); return; }
            if (credential.length() < 6) { pin.setError("Введите PIN или пароль"); return; }
            String base = Api.base(this);
            task(() -> {
                JSONObject reply = Api.call(base, "", "POST", "/login", Api.obj("username", identifier, "password", credential));
                Api.prefs(this).edit().putString("last_login", identifier.toLowerCase()).apply();
                return saveLogin(base, reply, reply.getString("token"));
            }, this::loginDone);
        });
        GradientDrawable button = shape(0xFF08733E, 28);
        button.setStroke(dp(1), 0xFF5FF8A0);
        login.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), button, null));
        login.setTextSize(18);
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(-1, dp(56));
        joinParams.setMargins(0, dp(12), 0, dp(2));
        login.setLayoutParams(joinParams);
        content.addView(login);

        TextView forgot = text("Забыли PIN?", 14, 0xFF63F0A0, true);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, dp(10), 0, dp(10));
        forgot.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Восстановление PIN")
                .setMessage("Если PIN забыт, администратор может выдать новый PIN в карточке пользователя. Также можно войти по действующей ссылке-приглашению.")
                .setPositiveButton("Войти по приглашению", (dialog, which) -> legacyAccess())
                .setNegativeButton("Закрыть", null)
                .show());
        content.addView(forgot, new LinearLayout.LayoutParams(-1, dp(50)));

        TextView legacy = text("Войти по ссылке / старому коду", 13, 0xFFBAD0C1, false);
        legacy.setGravity(Gravity.CENTER);
        legacy.setOnClickListener(view -> legacyAccess());
        content.addView(legacy, new LinearLayout.LayoutParams(-1, dp(36)));

        TextView update = text("↻   Проверить обновления", 13, 0xFF93B7A0, false);
        update.setGravity(Gravity.CENTER);
        update.setPadding(0, dp(8), 0, dp(8));
        update.setOnClickListener(view -> UpdateManager.check(this, true));
        content.addView(update, new LinearLayout.LayoutParams(-1, dp(50)));
    }

}
