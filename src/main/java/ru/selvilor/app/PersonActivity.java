/*
 * Shows one person's profile card from a JSON string passed in the intent, builds the whole layout
 * in code, and offers contact actions, private naming and, for permitted viewers, account
 * management. onCreate parses the extras and calls build once. build lays out the header, info
 * blocks and buttons, then starts background lookups that later refresh the title or append more
 * buttons to body. All network and preference work runs on one single-thread executor, and every
 * UI change is posted back through the main-thread handler, so tasks run in submission order.
 * Several admin actions also update the shared person object from the worker thread. onDestroy
 * stops the executor and drops pending posts.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonActivity extends MayakActivity {
    /**
     * admin and canManageLink are written on the worker thread by loadAdmin and read on the main
     * thread only after a post. body is the scrolling container that every later addition goes
     * into, and build assigns it before any background work is started.
     */
    private JSONObject person; private String group; private boolean contactable, admin, canManageLink; private TextView contactTitle; private LinearLayout body;
    private final int pageColor = Design.PAGE, panel = Design.SURFACE, line = Design.LINE;
    /**
     * localBook holds the phone-book alias matched by this person's phone. It stays empty until
     * RecipientNames delivers, and contactLabel passes it on to ContactPreferences.name.
     */
    private final int text = Design.INK, muted = Design.MUTED, blue = 0xff168a4b, green = 0xff168a4b, red = 0xffed4b58; private String localBook = "";
    /**
     * With a single thread, the state lookup, call setup and admin requests queue behind each
     * other instead of running in parallel.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Rounds by adding 0.5 before truncating: at density 2.75, 14 dp gives 38.5 + 0.5 = 39 px.
     */
    private int toPx(int value){ return (int)(getResources().getDisplayMetrics().density * value + .5f); }
    /**
     * Every rounded background also gets a 1 dp stroke in the line colour, so panels, buttons and
     * the initial badge share one outline.
     */
    private GradientDrawable roundedBackground(int color, int radiusDp){ GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(toPx(radiusDp)); drawable.setStroke(toPx(1), line); return drawable; }
    private TextView createTextView(String text, int sizeSp, int color, boolean bold){ TextView view = new TextView(this); view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color); view.setPadding(toPx(8), toPx(5), toPx(8), toPx(5)); view.setGravity(Gravity.CENTER_VERTICAL); if(bold) view.setTypeface(null, Typeface.BOLD); return view; }
    private Button button(String label, int color, Runnable action){ Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(roundedBackground(color,14)); b.setOnClickListener(view -> action.run()); return b; }

    /**
     * Design.prepare runs before super.onCreate and Design.window after it. If the person extra is
     * missing or is not valid JSON, parsing throws, the activity finishes, and return keeps build
     * from running with a null person.
     */
    @Override public void onCreate(Bundle saved){
        Design.prepare(this);
        super.onCreate(saved); Design.window(this);
        String raw = getIntent().getStringExtra("person");
        try { person = new JSONObject(raw); } catch (Exception exception){ finish(); return; }
        group = getIntent().getStringExtra("group"); contactable = getIntent().getBooleanExtra("contactable", false);
        getWindow().setStatusBarColor(pageColor);
        getWindow().setNavigationBarColor(pageColor);
        build();
    }

    /**
     * A missing "active" key counts as active; only an explicit value other than 1 marks access as
     * revoked.
     */
    private boolean active(){ return person.optInt("active", 1) == 1; }
    /**
     * last_seen is read as epoch milliseconds. A zero or missing value gives the plain active
     * text, and a future stamp is clamped to 0 seconds and shows as online. Example: 125 s ago is
     * not under 30 or 60, so it shows 125 / 60 = 2 min.
     */
    private String presence(){ if(!active()) return "Доступ отозван"; long at = person.optLong("last_seen", 0); if(at <= 0) return "Доступ активен"; long seconds = Math.max(0, (System.currentTimeMillis() - at) / 1000); if(seconds < 30) return "● На связи"; return "Доступ активен · был " + (seconds < 60 ? seconds + " сек." : seconds < 3600 ? seconds / 60 + " мин." : seconds < 86400 ? seconds / 3600 + " ч." : seconds / 86400 + " д.") + " назад"; }
    /**
     * Picks by fixed priority (client, then responder, then admin) whatever the array order, so
     * ["admin","client"] yields client. Having no roles array, or none of these three, falls back
     * to dispatcher. Only editDialog uses the result, to preselect the role spinner.
     */
    private String roleKey(){ JSONArray roles = person.optJSONArray("roles"); if(roles != null){ for(int i=0;i<roles.length();i++) if("client".equals(roles.optString(i))) return "client"; for(int i=0;i<roles.length();i++) if("responder".equals(roles.optString(i))) return "responder"; for(int i=0;i<roles.length();i++) if("admin".equals(roles.optString(i))) return "admin"; } return "dispatcher"; }
    /**
     * Returns one fixed label for every person; the meta line under the name uses it.
     */
    private String roles(){ return "Пользователь"; }
    /**
     * Only the round icon takes clicks; the caption below it is plain text.
     */
    private LinearLayout action(String symbol, String label, int color, Runnable action){ LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); RoundIconView icon = new RoundIconView(this); icon.configure(symbol, color, label); icon.setOnClickListener(view -> action.run()); box.addView(icon, new LinearLayout.LayoutParams(toPx(62), toPx(62))); TextView labelView = createTextView(label,12,text,true); labelView.setGravity(Gravity.CENTER); box.addView(labelView, new LinearLayout.LayoutParams(-1,toPx(28))); return box; }
    /**
     * Skips null, blank and literal "null" values, which covers JSON nulls that optString turns
     * into that text. Blocks are appended to body, so it must already exist.
     */
    private void info(String title, String value){ if(value == null || value.trim().isEmpty() || "null".equals(value)) return; LinearLayout block = new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(toPx(12), toPx(8), toPx(12), toPx(8)); block.setBackground(roundedBackground(panel,14)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,toPx(4),0,toPx(4)); block.setLayoutParams(p); block.addView(createTextView(title,11,muted,true)); TextView v = createTextView(value,15,text,false); v.setTextIsSelectable(true); block.addView(v); body.addView(block); }

    private String contactName(){
        return PrivateContactNames.label(this, person);
    }

    /**
     * The label is first computed while localBook is still empty. The title therefore shows the
     * name without the phone-book alias until refreshContactLabel runs.
     */
    private void build(){
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(toPx(14),toPx(10),toPx(14),toPx(18)); root.setBackgroundColor(Color.TRANSPARENT);
        TextView close = createTextView("‹ Назад",15,text,true); close.setOnClickListener(view -> finish()); root.addView(close, new LinearLayout.LayoutParams(-1,toPx(42)));

        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER_HORIZONTAL); String fullName = contactLabel();
        View image;
        // A photo avatar is used only when the person has an id; otherwise a letter badge stands
        // in.
        if(!person.optString("id").isEmpty()){
            // The enlarged view recomputes contactLabel at tap time, so it reflects a rename made
            // on this screen.
            String id = person.optString("id"); image = LinkAvatar.view(this, id, fullName, 136); image.setContentDescription("Открыть фото профиля: " + fullName); image.setOnClickListener(view -> LinkAvatar.showLarge(this, id, contactLabel()));
        } else {
            // Shows the first character upper-cased, or "?" for an empty label. A 70 dp radius on
            // a 136 dp box makes it round, and the fill colour tells active from revoked.
            TextView initial = createTextView(fullName.isEmpty() ? "?" : fullName.substring(0,1).toUpperCase(),38,blue,true); initial.setGravity(Gravity.CENTER); initial.setBackground(roundedBackground(active() ? 0xff123b27 : 0xff4a3940,70)); image = initial;
        }
        LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(toPx(136),toPx(136)); av.setMargins(0,toPx(10),0,toPx(8)); body.addView(image, av);
        TextView photoHint = createTextView("Нажмите на фото, чтобы увеличить",12,muted,false); photoHint.setGravity(Gravity.CENTER); body.addView(photoHint, new LinearLayout.LayoutParams(-1,toPx(28)));
        contactTitle = createTextView(fullName,27,text,true); contactTitle.setGravity(Gravity.CENTER); body.addView(contactTitle);
        // The group name from the intent is appended after a separator only when it is non-empty.
        TextView meta = createTextView(roles() + ((group != null && !group.isEmpty()) ? " · " + group : ""),14,muted,false); meta.setGravity(Gravity.CENTER); body.addView(meta);
        TextView status = createTextView(presence(),13,active() ? green : red,true); status.setGravity(Gravity.CENTER); body.addView(status);

        info("Имя в профиле", ContactLabels.profile(person.optString("name"), person.optString("phone")));
        info("Телефон для входа", person.optString("phone")); info("Должность", person.optString("position"));
        // The old login appears only when it is non-empty and is not the text "null" in any letter
        // case.
        String oldUsername = person.optString("username"); if(!oldUsername.isEmpty() && !"null".equalsIgnoreCase(oldUsername)) info("Старый логин", oldUsername);
        info("Заметка администратора", person.optString("note"));
        // Needs the key present and not JSON null. Age uses the same buckets as presence but has
        // no "online" case: 7,200,000 ms ago is 7200 s, which shows 2 h.
        if(person.has("location_at") && !person.isNull("location_at")){
            long seconds = Math.max(0, (System.currentTimeMillis() - person.optLong("location_at")) / 1000);
            TextView loc = createTextView("Геопозиция: " + (seconds < 60 ? seconds + " сек." : seconds < 3600 ? seconds/60 + " мин." : seconds < 86400 ? seconds/3600 + " ч." : seconds/86400 + " д.") + " назад", 12, muted, false);
            loc.setGravity(Gravity.CENTER); body.addView(loc);
        }

        // Quick actions need both the contactable flag from the intent and an active account. The
        // lambdas call contactLabel at tap time, so a later rename carries into chat and call.
        if(contactable && active()){
            LinearLayout quick = new LinearLayout(this); quick.setOrientation(LinearLayout.HORIZONTAL); quick.setGravity(Gravity.CENTER);
            String id = person.optString("id");
            quick.addView(action("chat","Написать",blue,() -> openChat(id,contactLabel())), new LinearLayout.LayoutParams(0,toPx(96),1));
            quick.addView(action("phone","Позвонить",green,() -> call(id,contactLabel())), new LinearLayout.LayoutParams(0,toPx(96),1));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1,toPx(100)); qp.setMargins(0,toPx(18),0,toPx(8)); body.addView(quick,qp);
        }
        if(contactable && active()) body.addView(button("Проверить ключи безопасности", 0xff294657, () -> startActivity(new Intent(this, PeerSecurityActivity.class).putExtra("user_id", person.optString("id")))));

        // A height of 0 with weight 1 lets the scroll view fill all the height left under the back
        // row.
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true); sc.setVerticalScrollBarEnabled(false); sc.setOverScrollMode(View.OVER_SCROLL_NEVER); sc.addView(body); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(Design.brandFrame(this, root));

        // Compares the id with the stored user_id, which defaults to an empty string. An id-less
        // person with no stored user_id also counts as self.
        boolean self = person.optString("id").equals(Api.prefs(this).getString("user_id", ""));
        if(!self){
            // This button appears only while the permission is missing; the outcome is handled in
            // onRequestPermissionsResult.
            if(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                body.addView(button("Разрешить имена из телефонной книги", blue, () -> requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},1947)), new LinearLayout.LayoutParams(-1,toPx(52)));
            // Rename receives localBook as currently known, which may still be empty, and
            // refreshes the title through the callback.
            body.addView(button("Переименовать · только у меня", blue, () -> ContactPreferences.chooseName(this,person,localBook,this::refreshContactLabel)), new LinearLayout.LayoutParams(-1,toPx(52)));
            body.addView(button("Звук сообщений этого контакта", blue, () -> ContactPreferences.chooseMessage(this,person.optString("id"),() -> {})), new LinearLayout.LayoutParams(-1,toPx(52)));
            body.addView(button("Мелодия звонка этого контакта", blue, () -> ContactPreferences.chooseCall(this,person.optString("id"),() -> {})), new LinearLayout.LayoutParams(-1,toPx(52)));
            // Contact preferences load on the worker thread, then the phone-book lookup is started
            // on the main thread. When the alias arrives, the title is refreshed. Any exception is
            // swallowed, leaving the first label in place.
            ioExecutor.execute(() -> { try { ContactPreferences.load(this); main.post(() -> RecipientNames.load(this,names -> { localBook = RecipientNames.alias(names, person.optString("phone")); refreshContactLabel(); })); } catch(Exception ignored) {} });
        }
        // Fades body in over 170 ms while sliding it up from an 8 dp offset.
        body.setAlpha(0f); body.setTranslationY(toPx(8)); body.animate().alpha(1f).translationY(0f).setDuration(170).start();
        // Runs for self as well; linkControls filters self out once the answer comes back.
        loadAdmin();
    }

    private String contactLabel(){
        return ContactPreferences.name(this, person.optString("id"), person.optString("name"), person.optString("phone"), localBook);
    }

    private void openChat(String id,String name){
        startActivity(new Intent(this,ChatActivity.class).putExtra("user_id",id).putExtra("user_name",name));
    }

    /**
     * Does nothing until build has created the title view.
     */
    private void refreshContactLabel(){
        if(contactTitle != null) contactTitle.setText(contactLabel());
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        // Reloads the alias whenever this request code returns, without checking results, so a
        // denial also triggers a lookup.
        if(requestCode==1947) RecipientNames.load(this,names -> { localBook = RecipientNames.alias(names, person.optString("phone")); refreshContactLabel(); });
    }

    /**
     * POSTs callee_id to /calls and passes the returned id to CallActivity. The display name is
     * read on the main thread at launch. A failure shows the exception message as a toast.
     */
    private void call(String id,String name){
        ioExecutor.execute(() -> {
            try { JSONObject s=Api.call(this,"POST","/calls",Api.obj("callee_id",id)); main.post(() -> startActivity(new Intent(this,CallActivity.class).putExtra("call",s.optString("id")).putExtra("name",this.contactLabel()))); }
            catch(Exception exception){ main.post(() -> Toast.makeText(this,exception.getMessage(),Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * admin is set when any entry in state.user.roles is "admin", and that skips the reinvite
     * query. Otherwise the server's "allowed" flag decides. A missing "user" object causes a null
     * dereference that the catch swallows, leaving both flags false and no buttons added.
     */
    private void loadAdmin(){ ioExecutor.execute(() -> { try { JSONObject state=Api.call(this,"GET","/state",null); JSONArray r=state.optJSONObject("user").optJSONArray("roles"); for(int i=0;r!=null&&i<r.length();i++) if("admin".equals(r.optString(i))) admin=true; canManageLink=admin || Api.call(this,"GET","/link/reinvite?user_id="+person.optString("id"),null).optBoolean("allowed"); main.post(this::linkControls); } catch (Exception ignored) {} }); }
    /**
     * Exits when management is not allowed, the activity is gone, the id is "owner" or the person
     * is the viewer. Because it runs after a network round trip, these buttons are appended below
     * everything build added. Admins also get the admin tools, revoke or restore among them.
     */
    private void linkControls(){ if(!canManageLink || isDestroyed() || "owner".equals(person.optString("id")) || person.optString("id").equals(Api.prefs(this).getString("user_id", ""))) return; body.addView(button("Повторно отправить приглашение",0xff294657,() -> linkAccess(false))); body.addView(button("Выдать новый пароль",0xff294657,() -> linkAccess(true))); if(admin) adminControls(); }
    /**
     * Only confirms here; LinkInviteActivity does the work, using the person's id and whether to
     * reset the password.
     */
    private void linkAccess(boolean reset){ new AlertDialog.Builder(this).setTitle(reset ? "Выдать новый пароль?" : "Повторное приглашение").setMessage(reset ? "Старый пароль перестанет работать. Текущие устройства и ключи сохранятся. Новый доступ сможете отправить вручную." : "Предыдущая ссылка приглашения перестанет работать. Доступно администратору или человеку, который пригласил этого участника.").setPositiveButton("Продолжить", (d,w) -> startActivity(new Intent(this, LinkInviteActivity.class).putExtra("existing_user_id", person.optString("id")).putExtra("reset_password", reset))).setNegativeButton("Отмена", null).show(); }

    /**
     * Adds a tool column. Link and PIN buttons appear only for active accounts, revoke or restore
     * is hidden for the "owner" id, and delete is offered only once access is revoked.
     */
    private void adminControls(){
        LinearLayout tools=new LinearLayout(this);tools.setOrientation(LinearLayout.VERTICAL);tools.setPadding(0,toPx(8),0,0);
        tools.addView(button("Редактировать карточку",0xff294657,this::edit),new LinearLayout.LayoutParams(-1,toPx(48)));
        if(active()){
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,toPx(48));p.setMargins(0,toPx(7),0,0);tools.addView(button("Ссылка в приложение",0xff294657,this::invite),p);
            LinearLayout.LayoutParams h=new LinearLayout.LayoutParams(-1,toPx(48));h.setMargins(0,toPx(7),0,0);tools.addView(button("Выдать новый PIN",0xff294657,this::resetCredentials),h);
        }
        if(!"owner".equals(person.optString("id"))){ LinearLayout.LayoutParams a=new LinearLayout.LayoutParams(-1,toPx(48));a.setMargins(0,toPx(7),0,0);tools.addView(button(active()?"Отозвать доступ":"Восстановить доступ",active()?0xff6a3040:0xff087f69,active()?this::revoke:this::reactivate),a); }
        if(!active()){ LinearLayout.LayoutParams r=new LinearLayout.LayoutParams(-1,toPx(48)); r.topMargin=toPx(8); tools.addView(button("Удалить из списка",red,this::archive),r); }
        body.addView(tools,new LinearLayout.LayoutParams(-1,-2));
    }
    private String accessText(JSONObject access){ return InviteText.format(access.optString("url"), access.optString("name","")); }
    /**
     * An empty "password" in the response picks the link-only message; otherwise the new-PIN
     * message is shown. The same text is shared and copied. Every button dismisses the dialog, so
     * with finishAfter the activity also closes after Share or Copy.
     */
    private void showAccess(JSONObject access,String title,boolean finishAfter){ String body=accessText(access); TextView message=createTextView(body,15,text,false); message.setTextIsSelectable(true); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setMessage(access.optString("password").isEmpty()?"Ссылка действует 48 часов и открывает нужное приложение.":"Новый PIN уже действует. Старые активные сессии этого пользователя завершены.").setView(message).setPositiveButton("Поделиться",(d,w)->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,body),"Отправить доступ"))).setNeutralButton("Копировать",(d,w)->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Доступ в Маяк",body));Toast.makeText(this,"Скопировано",Toast.LENGTH_SHORT).show();}).setNegativeButton("Закрыть",null).create(); if(finishAfter) dialog.setOnDismissListener(closed -> finish()); dialog.show(); }
    private void invite(){ ioExecutor.execute(() -> { try { JSONObject object=Api.call(this,"POST","/admin/invitations",Api.obj("user_id",person.optString("id"))); main.post(() -> showAccess(object,"Ссылка в приложение",false)); } catch(Exception exception){ main.post(() -> Toast.makeText(this,exception.getMessage(),Toast.LENGTH_LONG).show()); } }); }
    /**
     * Runs two requests in order: reset the credentials while logging out other sessions, then
     * create an invitation whose url is merged into the reset result so one dialog shows both. If
     * the second request fails, only a toast appears even though the first has succeeded. The
     * phone is overwritten only when the server returns one; the username is always overwritten.
     */
    private void resetCredentials(){ new AlertDialog.Builder(this).setTitle("Выдать новый PIN?").setMessage("Старый PIN и активные сессии этого пользователя перестанут работать. Для входа будет использоваться телефон +7…; старый логин сохранится только для совместимости.").setPositiveButton("Выдать",(d,w)->ioExecutor.execute(()->{ try{ JSONObject result=Api.call(this,"POST","/admin/users/"+person.optString("id")+"/credentials",Api.obj("logout_others",true)); result.put("url",Api.call(this,"POST","/admin/invitations",Api.obj("user_id",person.optString("id"))).optString("url")); if(!result.optString("phone").isEmpty()) person.put("phone",result.optString("phone")); person.put("username",result.optString("username")); main.post(()->showAccess(result,"Новый доступ",true)); }catch(Exception e){ main.post(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show()); } })).setNegativeButton("Отмена",null).show(); }
    /**
     * The positive button's listener is replaced once the dialog is shown, so the dialog stays
     * open during the request. Disabling the button blocks repeat taps until a failure re-enables
     * it.
     */
    private void archive(){ AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Удалить из списка?").setMessage(person.optString("name") + " исчезнет из списка людей. Доступ останется закрыт. История вызовов сохранится.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",null).create(); dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> { clicked.setEnabled(false); ioExecutor.execute(() -> { try { Api.call(this,"POST","/admin/archive-user",Api.obj("user_id",person.optString("id"))); main.post(() -> { dialog.dismiss(); finish(); }); } catch(Exception exception){ main.post(() -> { clicked.setEnabled(true); Toast.makeText(this,exception.getMessage(),Toast.LENGTH_LONG).show(); }); } }); })); dialog.show(); }
    /**
     * On success the activity closes, since the card it shows is now out of date.
     */
    private void revoke(){ new AlertDialog.Builder(this).setTitle("Отозвать доступ?").setMessage(person.optString("name") + " больше не сможет войти в Маяк. Активные сессии будут закрыты.").setPositiveButton("Отозвать",(d,w)->ioExecutor.execute(()->{ try{Api.call(this,"POST","/admin/revoke",Api.obj("user_id",person.optString("id")));main.post(this::finish);}catch(Exception e){main.post(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show());}})).setNegativeButton("Отмена",null).show(); }
    /**
     * Runs with no confirmation. person is updated on the worker thread before the result dialog
     * is posted, and dismissing that dialog finishes the activity.
     */
    private void reactivate(){ ioExecutor.execute(() -> { try { JSONObject result=Api.call(this,"POST","/admin/reactivate",Api.obj("user_id",person.optString("id"))); person.put("username",result.optString("username")); if(!result.optString("phone").isEmpty()) person.put("phone",result.optString("phone")); main.post(() -> showAccess(result,"Доступ восстановлен",true)); } catch(Exception exception){ main.post(() -> Toast.makeText(this,exception.getMessage(),Toast.LENGTH_LONG).show()); } }); }

    /**
     * Fetches groups fresh from /state before opening the form. A null groups array is allowed and
     * leaves only the placeholder choice.
     */
    private void edit(){ ioExecutor.execute(()->{ try{ JSONObject s=Api.call(this,"GET","/state",null); JSONArray g=s.optJSONArray("groups"); main.post(()->editDialog(g)); }catch(Exception e){ main.post(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show()); } }); }
    private void editDialog(JSONArray groups){
        LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(toPx(10),0,toPx(10),0);
        EditText name=new EditText(this);name.setText(person.optString("name"));name.setHint("Имя");form.addView(name,new LinearLayout.LayoutParams(-1,-2));
        EditText phone=new EditText(this);phone.setHint("Телефон +7XXXXXXXXXX");phone.setText(person.isNull("phone")?"":person.optString("phone"));phone.setInputType(InputType.TYPE_CLASS_PHONE);form.addView(phone,new LinearLayout.LayoutParams(-1,-2));
        EditText position=new EditText(this);position.setHint("Должность");position.setText(person.isNull("position")?"":person.optString("position"));form.addView(position,new LinearLayout.LayoutParams(-1,-2));
        EditText note=new EditText(this);note.setHint("Заметка администратора");note.setText(person.isNull("note")?"":person.optString("note"));note.setSingleLine(false);note.setMaxLines(4);form.addView(note,new LinearLayout.LayoutParams(-1,toPx(92)));
        // keys and labels are parallel arrays, so the spinner position indexes straight into keys.
        String[] keys={"client","dispatcher","responder","admin"};String[] labels={"Клиент","Диспетчер","Сотрудник ГБР","Администратор"};Spinner role=new Spinner(this);role.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));
        // Preselects by matching roleKey: "responder" gives index 2, and an unmatched key stays at
        // 0.
        int selectedRole=0;for(int i=0;i<keys.length;i++) if(keys[i].equals(roleKey())) selectedRole=i;role.setSelection(selectedRole);form.addView(role,new LinearLayout.LayoutParams(-1,toPx(52)));
        // Index 0 is a placeholder with an empty id, which keeps ids and names aligned. It is also
        // the selection when group_id matches no group.
        java.util.ArrayList<String> ids=new java.util.ArrayList<>();java.util.ArrayList<String> names=new java.util.ArrayList<>();names.add("Выберите группу");ids.add("");
        for(int i=0;groups!=null&&i<groups.length();i++){ JSONObject item=groups.optJSONObject(i); if(item!=null){names.add(item.optString("name"));ids.add(item.optString("id"));} }
        Spinner groupSpinner=new Spinner(this);groupSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names));int selectedGroup=0;for(int i=0;i<ids.size();i++) if(ids.get(i).equals(person.optString("group_id"))) selectedGroup=i;groupSpinner.setSelection(selectedGroup);form.addView(groupSpinner,new LinearLayout.LayoutParams(-1,toPx(52)));
        Runnable updateGroup=()->groupSpinner.setVisibility("responder".equals(keys[role.getSelectedItemPosition()])?View.VISIBLE:View.GONE);
        // updateGroup runs once immediately so the initial visibility matches the preselected role
        // before any selection event.
        role.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(android.widget.AdapterView<?>p,View v,int pos,long id){updateGroup.run();}@Override public void onNothingSelected(android.widget.AdapterView<?>p){}});updateGroup.run();
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Редактировать пользователя").setMessage("Изменения применятся сразу. Введённые данные не исчезнут при ошибке сервера.").setView(form).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).create();
        // The dialog is not cancelable, so Back or a tap outside cannot discard typed data.
        dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);
        // Overriding the click after show keeps the dialog open when validation fails or the
        // request is pending.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String fullName=name.getText().toString().trim(),phoneValue=phone.getText().toString().trim(),roleValue=keys[role.getSelectedItemPosition()],groupId=ids.get(groupSpinner.getSelectedItemPosition());
            if(fullName.isEmpty()){name.setError("Введите имя");return;}
            // The phone is optional, but a given value must be +7 followed by exactly ten digits:
            // "+79161234567" passes, "89161234567" fails.
            if(!phoneValue.isEmpty()&&!phoneValue.matches("\\+7\\d{10}")){phone.setError("Формат: +7XXXXXXXXXX");return;}
            // A responder must have a real group; the placeholder's empty id is rejected here.
            if("responder".equals(roleValue)&&groupId.isEmpty()){Toast.makeText(this,"Выберите группу ГБР",Toast.LENGTH_LONG).show();return;}
            Button saveButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);saveButton.setEnabled(false);
            // Choosing admin sends ["admin","dispatcher"]; every other choice sends just that one
            // role.
            JSONArray roleArray=new JSONArray();roleArray.put(roleValue);if("admin".equals(roleValue)) roleArray.put("dispatcher");
            // Non-responders send group_id as JSON null, which lets the server clear it. Blank
            // position and note are sent as empty strings.
            JSONObject patch=Api.obj("name",fullName,"roles",roleArray,"group_id","responder".equals(roleValue)?groupId:JSONObject.NULL,"phone",phoneValue,"position",position.getText().toString().trim(),"note",note.getText().toString().trim());
            // Success closes the dialog and the screen. Failure re-enables Save and keeps every
            // field as typed.
            ioExecutor.execute(()->{try{Api.call(this,"POST","/admin/users/"+person.optString("id"),patch);main.post(()->{dialog.dismiss();Toast.makeText(this,"Пользователь обновлён",Toast.LENGTH_SHORT).show();finish();});}catch(Exception e){main.post(()->{saveButton.setEnabled(true);Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();});}});
        }));
        dialog.show();
    }

    @Override public void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones. Clearing the handler
        // drops UI updates already posted, so they never touch the destroyed views.
        ioExecutor.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy();
    }
}
