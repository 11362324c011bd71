/*
 * Builds an admin-only screen that creates a one-time invitation for a person. onCreate lays out a
 * back button and a scrolling body, then fetches /state on the single-thread executor and checks
 * that the current user holds the "admin" role before building the form. submit posts the form to
 * /admin/users/invite and turns the returned url into share text through InviteText.format. The
 * body then switches to a result view with share and copy buttons. Saved instance state keeps the
 * share text and the field values. A non-empty share reopens the result view, and otherwise draft
 * refills the rebuilt form.
 */
package ru.selvilor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InvitePeopleActivity extends MayakActivity {
    /**
     * Background work runs one task at a time in submission order. Its callbacks hop back with
     * runOnUiThread and check isDestroyed before touching views.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText name, phone, position, note; private Spinner role, group; private Button save;
    /**
     * ids runs parallel to the group spinner's labels, so a spinner position indexes straight into
     * it.
     */
    private LinearLayout body; private final ArrayList<String> ids = new ArrayList<>();
    /**
     * Finished invitation text. The empty default means no invitation has been created yet.
     */
    private String share = "";
    private boolean sending;
    private int roleIndex, groupIndex;
    /**
     * Saved state from onCreate, or a picked contact that arrived before the form existed. form()
     * reads it once to refill the fields.
     */
    private Bundle draft;
    private int dp(int v) { return Design.dp(this, v); }
    private TextView text(String s, int sp){ TextView t=Design.text(this,s,sp,false); t.setPadding(0,dp(8),0,dp(8)); return t; }
    private Button button(String s, Runnable r){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Design.INK); b.setBackground(Design.surface(this,Design.SURFACE_2,16)); b.setOnClickListener(v->r.run()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(52)); p.setMargins(0,dp(8),0,0); b.setLayoutParams(p); return b; }
    private EditText field(String hint,int id){ EditText e=new EditText(this); e.setId(id); e.setHint(hint); e.setTextColor(Design.INK); e.setHintTextColor(Design.MUTED); e.setSingleLine(true); body.addView(e,new LinearLayout.LayoutParams(-1,dp(56))); return e; }

    @Override public void onCreate(Bundle state){
        Design.prepare(this); super.onCreate(state); Design.window(this); draft=state;
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(20),dp(14),dp(20),dp(20));
        r.addView(button("‹ Назад",this::finish));
        ScrollView sc=new ScrollView(this); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); sc.addView(body);
        r.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); setContentView(Design.brandFrame(this,r));
        // A restored non-empty share skips the network fetch entirely and shows the finished
        // invitation again.
        if(state!=null&&!state.getString("share","").isEmpty()){share=state.getString("share");result();return;}
        body.addView(text("Загружаем роли и группы…",16));
        io.execute(()->{try{
            JSONObject s=Api.call(this,"GET","/state",null);
            // Any element equal to "admin" sets the flag. A missing roles array leaves it false,
            // and the catch shows the thrown message in place of the form.
            JSONArray rl=s.optJSONObject("user").optJSONArray("roles"); boolean admin=false; for(int i=0;rl!=null&&i<rl.length();i++) admin|="admin".equals(rl.optString(i));
            if(!admin)throw new IllegalStateException("Приглашать участников может администратор");
            runOnUiThread(()->form(s));
        }catch(Exception e){runOnUiThread(()->{body.removeAllViews();body.addView(text(String.valueOf(e.getMessage()),16));});}});
    }

    /**
     * This is posted from the background thread, so the activity may already be destroyed when it
     * runs.
     */
    private void form(JSONObject s){ if(isDestroyed())return; body.removeAllViews();
        body.addView(Design.header(this,"Пригласить человека","Контакт · роль · две ссылки для входа"));
        body.addView(text("Выберите контакт или введите номер. Получатель установит приложение и войдёт по ссылке без ввода логина и PIN.",14));
        name=field("Имя и фамилия",4101); phone=field("Телефон +7XXXXXXXXXX",4102); phone.setInputType(InputType.TYPE_CLASS_PHONE); phone.setText("+7");
        body.addView(button("Выбрать из телефонной книги",this::pick));
        position=field("Должность · необязательно",4103); note=field("Заметка администратора · необязательно",4104);
        String[] labels={"Клиент · Маяк","Диспетчер · Маяк Команда","Участник ГБР · Маяк Команда","Администратор + диспетчер · Маяк Команда"};
        role=new Spinner(this); role.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); body.addView(role,new LinearLayout.LayoutParams(-1,dp(60)));
        // Index 0 is the placeholder with an empty id. submit treats that empty id as "no group
        // chosen".
        ArrayList<String> groups=new ArrayList<>(); groups.add("Выберите группу ГБР"); ids.clear(); ids.add("");
        JSONArray g=s.optJSONArray("groups"); for(int i=0;g!=null&&i<g.length();i++){JSONObject item=g.optJSONObject(i); if(item!=null){groups.add(item.optString("name"));ids.add(item.optString("id"));}}
        group=new Spinner(this); group.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,groups)); body.addView(group,new LinearLayout.LayoutParams(-1,dp(56)));
        // The group spinner is shown only for role position 2, the responder role, which is the
        // only role that sends a group_id.
        role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int p2,long i){group.setVisibility(p2==2?View.VISIBLE:View.GONE);}public void onNothingSelected(AdapterView<?> p){}});
        // Restored values win. A missing role or group key reads as 0.
        if(draft!=null){name.setText(draft.getString("name",""));phone.setText(draft.getString("phone","+7"));position.setText(draft.getString("position",""));note.setText(draft.getString("note",""));roleIndex=draft.getInt("role");groupIndex=draft.getInt("group");}
        // A group_id extra preselects the responder role and that group. An unknown id gives
        // indexOf -1, which is clamped to the placeholder at 0.
        if(draft==null&&getIntent().hasExtra("group_id")){roleIndex=2;groupIndex=Math.max(0,ids.indexOf(getIntent().getStringExtra("group_id")));}
        // The clamps guard against a saved index outside the current lists. For example, a saved
        // group 4 with only 3 ids becomes 2.
        role.setSelection(Math.min(roleIndex,3));group.setSelection(Math.min(groupIndex,ids.size()-1)); save=button("Создать приглашение",this::submit); body.addView(save); }

    /**
     * Request code 94 is the one onActivityResult matches.
     */
    private void pick(){ try{startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI),94);}catch(Exception e){Toast.makeText(this,"Не удалось открыть телефонную книгу",Toast.LENGTH_LONG).show();}}
    /**
     * Only the first row's name and number are read. If the form is not built yet (phone is null),
     * the values go into draft so form() applies them later.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data); if(code==94&&result==RESULT_OK&&data!=null&&data.getData()!=null){try(Cursor c=getContentResolver().query(data.getData(),new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,null)){if(c!=null&&c.moveToFirst()){String n=PhoneNumbers.normalize(c.getString(1)); if(!n.isEmpty()){if(phone!=null){name.setText(c.getString(0));phone.setText(n);}else{if(draft==null)draft=new Bundle();draft.putString("name",c.getString(0));draft.putString("phone",n);}} else if(phone!=null) phone.setError("Поддерживаются номера +7XXXXXXXXXX"); else Toast.makeText(this,"Поддерживаются номера +7XXXXXXXXXX",Toast.LENGTH_LONG).show();}}catch(Exception e){Toast.makeText(this,"Не удалось прочитать контакт",Toast.LENGTH_LONG).show();}}}

    /**
     * The sending flag drops repeat taps while a request is in flight. The checks run in order:
     * name, then phone, then group for responders.
     */
    private void submit(){ if(sending)return; String n=name.getText().toString().trim(), p=PhoneNumbers.normalize(phone.getText().toString()); if(n.isEmpty()){name.setError("Введите имя");return;} if(p.isEmpty()){phone.setError("Формат: +7XXXXXXXXXX");return;} int r=role.getSelectedItemPosition(); String gid=ids.get(group.getSelectedItemPosition()); if(r==2&&gid.isEmpty()){Toast.makeText(this,"Выберите группу ГБР",Toast.LENGTH_LONG).show();return;}
        // The role position indexes into roles. Position 3 sends ["admin","dispatcher"], and
        // group_id is JSON null unless the role is responder. This local body shadows the layout
        // field.
        String[] roles={"client","dispatcher","responder","admin"}; JSONArray ra=new JSONArray().put(roles[r]); if(r==3)ra.put("dispatcher"); JSONObject body=Api.obj("name",n,"phone",p,"roles",ra,"group_id",r==2?gid:JSONObject.NULL,"position",position.getText().toString().trim(),"note",note.getText().toString().trim());
        // InviteText.format throws when the returned url fails its checks, so a bad url is
        // reported through the same toast as a network error. The button is restored only on
        // failure.
        sending=true; save.setEnabled(false); save.setText("Создаём…"); io.execute(()->{try{JSONObject response=Api.call(this,"POST","/admin/users/invite",body); String value=InviteText.format(response.getString("url"),n); runOnUiThread(()->{sending=false;share=value;if(!isDestroyed())result();});}catch(Exception e){runOnUiThread(()->{sending=false;if(!isDestroyed()){save.setEnabled(true);save.setText("Создать приглашение");Toast.makeText(this,String.valueOf(e.getMessage()),Toast.LENGTH_LONG).show();}});}});
    }

    /**
     * The result view replaces the form, and its text is selectable for manual copying.
     */
    private void result(){body.removeAllViews(); body.addView(Design.header(this,"Приглашение готово","Срок 48 часов · одноразовый вход")); TextView t=text(share,16); t.setTextIsSelectable(true); body.addView(t);
        body.addView(button("Поделиться приглашением",()->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,share),"Отправить приглашение"))));
        body.addView(button("Копировать",()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Приглашение в Маяк",share));Toast.makeText(this,"Скопировано",Toast.LENGTH_SHORT).show();}));
        body.addView(button("Готово",this::finish));}
    /**
     * share is always saved. The form fields are saved only once form() has built them, which a
     * non-null name shows.
     */
    @Override public void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putString("share",share);if(name!=null){s.putString("name",name.getText().toString());s.putString("phone",phone.getText().toString());s.putString("position",position.getText().toString());s.putString("note",note.getText().toString());s.putInt("role",role.getSelectedItemPosition());s.putInt("group",group.getSelectedItemPosition());}}
    /**
     * shutdown still lets a queued task finish. Its callbacks skip UI work through the isDestroyed
     * checks.
     */
    @Override public void onDestroy(){io.shutdown();super.onDestroy();}
}
