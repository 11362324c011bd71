/*
 * Builds the main menu screen as one scrolling column of rounded cards, with a navigation bar
 * fixed below it. onCreate applies the design and calls buildLinkMenu, which fills the shared body
 * layout. Each section call starts a new card and stores it in entryGroup, and every later entry
 * call adds its row to that card, so a section must come before its rows. The fixed sections are
 * built at once. A background thread then reads /state and puts team and admin sections in above
 * the footer. Each row runs a Runnable that opens another screen or a settings page.
 */
package ru.selvilor.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu screen; every row's action leaves this screen through AppNavigation, SettingsActivity,
 * another screen's open method or an explicit ChatActivity intent.
 */
public final class MenuActivity extends MayakActivity {
    /**
     * Vertical column inside the ScrollView that holds the title, section headers, cards and
     * footer; buildLinkMenu sets it before any section or entry call, since both add to it.
     */
    private LinearLayout body;
    /**
     * Card most recently created by section; entry adds rows here, and it is null only before the
     * first section, when entry adds rows straight to body.
     */
    private LinearLayout entryGroup;

    /**
     * Design.prepare runs before super.onCreate and Design.window after it, and the menu is built
     * only after both.
     */
    @Override public void onCreate(Bundle state) {
        Design.prepare(this);
        super.onCreate(state); Design.window(this);
        buildLinkMenu();
    }

    private void openChatSearch() { AppNavigation.open(this, ChatSearchActivity.class); }
    private void openCalls() { openChats("calls", ""); }
    private void openPinnedChats() { openChats("chats", "pinned"); }
    private void openContacts() { AppNavigation.open(this, LinkContactsActivity.class); }
    private void openInvite() { AppNavigation.open(this, LinkInviteActivity.class); }
    private void openGrowth() { AppNavigation.open(this, LinkGrowthActivity.class); }
    private void openProfile() { AppNavigation.open(this, ProfileActivity.class); }
    private void openPrivacySettings() { SettingsActivity.open(this, "privacy"); }
    private void openAppearanceSettings() { SettingsActivity.open(this, "appearance"); }
    private void openSoundSettings() { SettingsActivity.open(this, "sound"); }
    private void openPhoneSetup() { PhoneSetupActivity.open(this); }
    /**
     * Used by the team console row in the staff section through a method reference.
     */
    private void queueNavigation() { AppNavigation.queue(this); }
    private void openGroups() { AppNavigation.open(this, GroupsActivity.class); }
    private void openPeople() { AppNavigation.open(this, PeopleActivity.class); }
    private void openSchedule() { AppNavigation.open(this, ScheduleActivity.class); }
    private void openSystemStatus() { AppNavigation.open(this, SystemStatusActivity.class); }
    private void openMaps() { SettingsActivity.open(this, "maps"); }
    private void openMapsSettings() { SettingsActivity.open(this, "maps"); }
    private void openChatCache() { AppNavigation.open(this, ChatCacheActivity.class); }
    private void openLinkedDevices() { AppNavigation.open(this, LinkedDevicesActivity.class); }
    private void openVersionHistory() { AppNavigation.open(this, VersionHistoryActivity.class); }
    private void openDiagnostics() { SettingsActivity.open(this, "diagnostics"); }
    /**
     * Blocks the calling thread until the /state call returns, then posts the admin section to the
     * UI thread; any exception, including one from the call, is dropped and nothing is added.
     */
    private void checkAdminAccess() {
        try {
            // The isDestroyed check stops views from being added after the activity has been torn
            // down while the request was in flight.
            if (LinkContactSync.admin(Api.call(this, "GET", "/state", null))) runOnUiThread(() -> { if (isDestroyed()) return;
                section("Администратор · тестирование");
                entry("devices", "Восстановление аккаунтов", "Подтвердить устройство или выдать одноразовый код", () -> AppNavigation.open(this, DeviceRecoveryAdminActivity.class));
                entry("access", "Участники теста", "Пароли, приглашения и отзыв доступа", () -> AppNavigation.open(this, SystemStatusActivity.class));
            });
        } catch(Exception ignored){}
    }

    /**
     * Builds the fixed part of the menu on the UI thread, then starts one named thread for the
     * role check, so the screen shows before the network answers.
     */
    private void buildLinkMenu() {
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll=new ScrollView(this);
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(18));
        TextView title=Design.text(this,"Меню",23,true); title.setPadding(dpToPx(4),dpToPx(4),0,dpToPx(4)); body.addView(title);
        // Width MATCH_PARENT, height 0 with weight 1, so the scroll view takes all the height left
        // over by the navigation bar added below it.
        scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // Each section call replaces entryGroup, so the entry calls after it land in this card
        // until the next section.
        section("Общение");
        entry("chat","Найти сообщение","Поиск по истории всех чатов", () -> AppNavigation.open(this, ChatSearchActivity.class));
        entry("phone","Звонки","Посмотреть историю или позвонить снова", () -> openChats("calls",""));
        entry("chat","Закреплённые чаты","Быстрый переход к важным разговорам", () -> openChats("chats","pinned"));
        entry("group","Контакты и приглашения","Телефонная книга и приглашение по номеру", () -> contactTools());
        section("Мой профиль и устройства");
        entry("person","Имя и фото","Как вас видят собеседники", () -> AppNavigation.open(this, ProfileActivity.class));
        // Opens the account password dialog with an empty string argument.
        entry("lock","Пароль аккаунта","Номер телефона и собственный пароль для входа", () -> AccountPassword.show(this, ""));
        entry("devices","Связанные устройства","Подключить браузер по QR или отключить устройство", () -> AppNavigation.open(this, LinkedDevicesActivity.class));
        section("Настроить приложение");
        entry("bell","Звуки и уведомления","Мелодии сообщений, звонков и вместо гудков", () -> SettingsActivity.open(this, "sound"));
        // The subtitle is the theme name read once at build time, so it changes only when the menu
        // is built again.
        entry("appearance","Тема и оформление",Design.themeName(this), () -> SettingsActivity.open(this, "appearance"));
        entry("appearance","Размер текста и кнопок","Крупные сообщения, меню и удобные кнопки", () -> AppNavigation.open(this, ReadabilityActivity.class));
        entry("lock","Код и блокировка","PIN, отпечаток и аварийная очистка", () -> SettingsActivity.open(this, "privacy"));
        entry("phone","Если не приходят звонки","Разрешения и работа телефона в фоне", () -> PhoneSetupActivity.open(this));
        section("Карты и память");
        entry("map","Карты и геопозиция","С кем делиться и какие карты скачать", () -> SettingsActivity.open(this, "maps"));
        entry("storage","Память приложения","Посмотреть кэш и освободить место", () -> AppNavigation.open(this, ChatCacheActivity.class));
        section("Помощь и проверка");
        entry("route","Обновление приложения","Новая версия и список изменений", () -> AppNavigation.open(this, VersionHistoryActivity.class));
        entry("access","Помочь найти ошибку","Диагностика телефона и технические отчёты", () -> SettingsActivity.open(this, "diagnostics"));
        // Kept in a local so the role-check lambda can take it off and put it back after the added
        // sections.
        TextView footer=Design.text(this,"Маяк Связь · 0.2.3",12,false); footer.setTextColor(Design.MUTED); footer.setPadding(dpToPx(4),dpToPx(14),0,0); body.addView(footer);
        // The navigation bar goes in after the scroll view, so it stays at the bottom while the
        // list scrolls.
        root.addView(LinkNavigation.create(this,"profile")); setContentView(Design.brandFrame(this,root));
        // Adds the team and admin sections once the server state confirms the roles
        new Thread(() -> { try { JSONObject state = Api.call(this, "GET", "/state", null); boolean staff = staff(state), admin = LinkContactSync.admin(state); if (staff || admin) runOnUiThread(() -> { if(isDestroyed())return;
            // This runs on the UI thread after the /state call. The destroyed check stops views
            // from being added once the activity is gone. The footer is taken off and put back,
            // so the sections come before it. Any exception from the call leaves the menu
            // without them.
            body.removeView(footer);
            // When staff and admin are both true, the team section comes first and the admin
            // section follows it.
            if (staff) { section("Работа команды"); entry("phone","Пульт команды","Тревоги, звонки и рация", this::queueNavigation); entry("group","Люди","Контакты команды и клиентов", this::openPeople); entry("group","Группы","Состав, состояние и расписание", this::openGroups); entry("route","Расписание","Дежурства · выходные · отсутствие", this::openSchedule); }
            if (admin) { section("Администратор · тестирование");
            entry("devices","Восстановить доступ участнику","Подтвердить устройство или выдать одноразовый код", () -> AppNavigation.open(this, DeviceRecoveryAdminActivity.class));
            entry("group","Участники теста","Пригласить человека или проверить его версию", () -> AppNavigation.open(this, SystemStatusActivity.class)); }
            // Putting the footer back last keeps it below every section added on this pass.
            body.addView(footer);
        }); } catch(Exception ignored){} }, "MayakMenuAccess").start();
    }

    /** Any role besides client belongs to the team. */
    private static boolean staff(JSONObject state) {
        // roles stays null when there is no user object or no roles array, and the loop then
        // returns false; an empty array also gives false.
        JSONArray roles = state.optJSONObject("user") == null ? null : state.optJSONObject("user").optJSONArray("roles");
        // One non-client role is enough: ["client","dispatcher"] skips index 0 and returns true at
        // index 1, while ["client"] returns false.
        for (int i = 0; roles != null && i < roles.length(); i++) if (!"client".equals(roles.optString(i))) return true;
        return false;
    }

    /**
     * Only the stored user_id "owner" gets the third item, the invite link and QR code; everyone
     * else sees two items.
     */
    private void contactTools() { String[] items = "owner".equals(Api.prefs(this).getString("user_id", "")) ? new String[]{"Открыть телефонную книгу","Пригласить по номеру","Ссылка и QR-код приглашения"} : new String[]{"Открыть телефонную книгу","Пригласить по номеру"};
        // Index 0 opens contacts, index 1 opens the invite screen, and index 2 opens the growth
        // screen, which can be reached only from the three-item list.
        new android.app.AlertDialog.Builder(this).setTitle("Контакты и приглашения").setItems(items, (d,i)->AppNavigation.open(this,i==0?LinkContactsActivity.class:i==1?LinkInviteActivity.class:LinkGrowthActivity.class)).setNegativeButton("Отмена", null).show(); }
    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing ChatActivity in the task has the screens above it
     * cleared and gets the tab and filter extras as a new intent, instead of a second copy being
     * stacked.
     */
    private void openChats(String tab, String filter) { startActivity(new Intent(this, ChatActivity.class).putExtra("link_tab", tab).putExtra("link_filter", filter).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); }
    /**
     * Adds a muted header and a new card with 16dp corners; clipToOutline trims the square row
     * ripples to those corners.
     */
    private void section(String text){TextView t=Design.text(this,text,13,true);t.setTextColor(Design.MUTED);t.setPadding(dpToPx(4),dpToPx(16),0,dpToPx(6));body.addView(t);entryGroup=new LinearLayout(this);entryGroup.setOrientation(LinearLayout.VERTICAL);GradientDrawable g=new GradientDrawable();g.setColor(Design.SURFACE);g.setCornerRadius(dpToPx(16));entryGroup.setBackground(g);entryGroup.setClipToOutline(true);body.addView(entryGroup,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Builds a banner card. The brand image shows at 25% opacity and the text's right padding
     * grows to 86dp only when Design.green() is true; otherwise the image is fully transparent and
     * the padding is 18dp. The -16dp right margin pushes the image partly past the card edge.
     */
    private void hero(){FrameLayout h=new FrameLayout(this);h.setBackground(Design.surface(this,0xFF0E3022,24));h.setClipToOutline(true);ImageView img=new ImageView(this);img.setImageResource(R.drawable.hud_brand);img.setScaleType(ImageView.ScaleType.CENTER_CROP);img.setAlpha(Design.green()?0.25f:0f);FrameLayout.LayoutParams il=new FrameLayout.LayoutParams(dpToPx(142),dpToPx(142),Gravity.RIGHT|Gravity.CENTER_VERTICAL);il.rightMargin=-dpToPx(16);h.addView(img,il);LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);copy.setPadding(dpToPx(18),dpToPx(20),dpToPx(Design.green()?86:18),dpToPx(20));TextView eb=Design.text(this,"ВАШ РАБОЧИЙ ЦЕНТР",10,true);eb.setLetterSpacing(.14f);eb.setTextColor(Design.BLUE);copy.addView(eb);TextView t=Design.text(this,"Контакты. Общение. Настройки.",21,true);t.setPadding(0,dpToPx(8),0,dpToPx(6));copy.addView(t);TextView s=Design.text(this,"Всё необходимое — в одном месте",12,false);s.setTextColor(Design.MUTED);copy.addView(s);h.addView(copy);LinearLayout.LayoutParams hl=new LinearLayout.LayoutParams(-1,-2);hl.setMargins(0,dpToPx(12),0,dpToPx(6));body.addView(h,hl);}
    private int dpToPx(int v){return Design.dp(this,v);} 
    private void entry(String iconMode,String label,String detail,Runnable action){
        // The 60dp minimum height goes through UiScale.touchDp first, so larger touch settings
        // make every row taller.
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dpToPx(UiScale.touchDp(this,60))); row.setPadding(dpToPx(12),dpToPx(9),dpToPx(12),dpToPx(9));
        // Standalone rounded ripple; it is replaced at the end of this method when the row goes
        // into a card.
        row.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x2243E682), Design.surface(this,Design.SURFACE,20),null));
        RoundIconView icon = new RoundIconView(this); icon.configure(iconMode,Design.BLUE,label);
        // These three modes swap in a platform drawable tinted blue over what configure set up;
        // other modes keep configure's own drawing.
        if("appearance".equals(iconMode)){icon.setImageResource(android.R.drawable.ic_menu_gallery);icon.setColorFilter(Design.BLUE);} if("devices".equals(iconMode)){icon.setImageResource(android.R.drawable.ic_menu_slideshow);icon.setColorFilter(Design.BLUE);} if("storage".equals(iconMode)){icon.setImageResource(android.R.drawable.ic_menu_save);icon.setColorFilter(Design.BLUE);} int iconSize=UiScale.touchDp(this,32); row.addView(icon,new LinearLayout.LayoutParams(dpToPx(iconSize),dpToPx(iconSize)));
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dpToPx(12),0,dpToPx(8),0);
        TextView title=Design.text(this,label,15,true); cell.addView(title); TextView subtitle=Design.text(this,detail,12,false); subtitle.setTextColor(Design.MUTED); subtitle.setPadding(0,dpToPx(5),0,0); cell.addView(subtitle); row.addView(cell,new LinearLayout.LayoutParams(0,-2,1));
        // The divider keeps LINE's RGB and forces alpha to 0x66, so 0xFF123456 becomes 0x66123456.
        // It is added only before the second and later rows of a card, indented 56dp to clear the
        // icon. Inside a card the row gets a flat ripple, because the card supplies the corners,
        // and the early return means the 5dp-margin body layout is used only when no section
        // exists yet. Row and icon both run the same action.
        row.addView(Design.text(this,"›",26,false)); row.setOnClickListener(v -> action.run()); icon.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams list=new LinearLayout.LayoutParams(-1,-2); list.setMargins(0,dpToPx(5),0,0); if(entryGroup!=null){View div=new View(this);div.setBackgroundColor((Design.LINE & 0x00FFFFFF) | 0x66000000);if(entryGroup.getChildCount()>0){LinearLayout.LayoutParams dl=new LinearLayout.LayoutParams(-1,dpToPx(1));dl.leftMargin=dpToPx(56);entryGroup.addView(div,dl);}row.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x2443E682),new android.graphics.drawable.ColorDrawable(Design.SURFACE),null));entryGroup.addView(row,new LinearLayout.LayoutParams(-1,-2));return;}body.addView(row,list);
    }
}
