/*
 * Runs the group-chat screens, picked by the "mode" intent extra: building a new group (a people
 * stage, then a name stage), inviting members, previewing a link, listing invitations, listing
 * blocked groups, and showing group details with member management. load() sends each mode to its
 * request, and the matching render method rebuilds the body from the JSON result. Every network or
 * key-store call goes through task(), which runs it on one background thread and posts the result
 * back to the main thread; a busy flag and a server-plus-account scope check guard each call.
 * While the screen is visible and not in create or invite mode, a 5-second poll reloads. The
 * selection, drafts, search text and nonces are saved with the instance state, so recreation keeps
 * them.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivity extends MayakActivity {
    /**
     * One worker thread, so background calls run one at a time in the order they are submitted;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for task results and for the poll; onDestroy clears all of its pending
     * callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * mode can change at runtime: preview becomes invitations after a join request, and invite
     * becomes details after invitations are sent. thread is the group id and is empty when the
     * extra is absent.
     */
    private String mode;private String thread;
    private LinearLayout root,body,selectedRow;private TextView heading,status,count;private EditText search,name,description;
    /**
     * nonce is made once per activity and restored from saved state, so a repeated create sends
     * the same value to GroupCreation.create.
     */
    private String query="",nonce=UUID.randomUUID().toString();
    /**
     * stage matters only in create mode ("people" then "name"). selected holds user ids in pick
     * order, and the checkbox listener keeps it at 29 or fewer.
     */
    private String stage="people",draftName="",draftDescription="";private final Set<String> selected=new LinkedHashSet<>();
    /**
     * Stays empty until RecipientNames.load delivers a map; renderPeople then runs again with the
     * aliases.
     */
    private Map<String,String> localAliases=Collections.emptyMap();
    /**
     * Invitee id to offer nonce. An id keeps its nonce across retries and recreation, and entries
     * are never removed here.
     */
    private final Map<String,String> offerNonces=new LinkedHashMap<>();
    private JSONObject details;
    /**
     * The JSON string of the last rendered details, which renderDetails compares against to skip
     * identical reloads.
     */
    private String detailsFingerprint="";
    private JSONArray directory=new JSONArray();
    private JSONObject invitationGroup;
    /**
     * visible follows onResume and onPause. busy is true from the moment a task starts until its
     * result is posted back.
     */
    private boolean visible,busy;
    /**
     * The poll reposts itself only while visible and outside create and invite modes, so it stops
     * once either condition fails. onPause also removes it directly.
     */
    private final Runnable poll=new Runnable(){public void run(){if(visible&&!"create".equals(mode)&&!"invite".equals(mode)){load();main.postDelayed(this,5_000);}}};
    // Server and account together; a change between request and result drops the result.
    private String profile(){return Api.base(this)+"\n"+Api.prefs(this).getString("user_id","");}
    /**
     * Runs on the worker thread and returns the JSON passed to Done.
     */
    interface Work{JSONObject run()throws Exception;}
    /**
     * Runs on the main thread with the Work result. An exception thrown here shows its raw message
     * in status.
     */
    interface Done{void run(JSONObject value)throws Exception;}
    /**
     * Drops the call silently while another task is in flight. The scope is checked before the
     * work and again when the result arrives, and a changed scope finishes the activity. busy is
     * reset before done runs, so done can start another task, as load() does. A destroyed or
     * finishing activity discards the result, but busy is still cleared. Work failures show "Не
     * удалось: " followed by the message.
     */
    private void task(Work work,Done done){
        if(busy)return;String scope=profile();busy=true;status.setText("Подключаемся…");
        io.execute(()->{try{if(!scope.equals(profile()))throw new SecurityException("Аккаунт изменился");
            JSONObject value=work.run();main.post(()->{busy=false;if(isDestroyed()||isFinishing())return;if(!scope.equals(profile())){finish();return;}try{done.run(value);}catch(Exception e){status.setText(e.getMessage());}});
        }catch(Exception e){main.post(()->{busy=false;if(isDestroyed()||isFinishing())return;if(!scope.equals(profile()))finish();else status.setText("Не удалось: "+e.getMessage());});}});
    }
    /**
     * Converts dp to pixels through Design.
     */
    private int d(int value){return Design.dp(this,value);}
    /**
     * Text view with fixed padding, used for every label in this screen.
     */
    private TextView t(String value,int size){TextView view=Design.text(this,value,size,false);view.setPadding(d(6),d(7),d(6),d(7));return view;}
    /**
     * Full-width button with a 5dp top and bottom margin that runs the action on click.
     */
    private Button b(String title,Runnable action){Button button=new Button(this);button.setText(title);button.setTextColor(Design.INK);button.setAllCaps(false);button.setBackground(Design.surface(this,Design.SURFACE_2,12));button.setOnClickListener(view->action.run());LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(0,d(5),0,d(5));button.setLayoutParams(params);return button;}
    /**
     * The value is set before any watcher is attached, so filling the field here never fires
     * refresh().
     */
    private EditText input(String hint,String value){EditText view=new EditText(this);view.setSingleLine(true);view.setHint(hint);view.setTextColor(Design.INK);view.setHintTextColor(Design.MUTED);view.setBackground(Design.surface(this,Design.SURFACE,14));view.setPadding(d(14),d(10),d(14),d(10));view.setText(value);return view;}
    /**
     * Calls refresh on every text change. Only onTextChanged is used; the other two callbacks do
     * nothing.
     */
    private void watch(EditText field,Runnable refresh){field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int e){}public void onTextChanged(CharSequence s,int a,int c,int e){refresh.run();}public void afterTextChanged(Editable s){}});}
    @Override protected void onCreate(Bundle saved){
        // Design.prepare runs before super.onCreate. The keyboard starts hidden, and the window
        // resizes when it opens.
        Design.prepare(this);super.onCreate(saved);getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A missing mode falls back to "details", and a missing thread_id becomes an empty string.
        mode=getIntent().getStringExtra("mode");if(mode==null)mode="details";thread=getIntent().getStringExtra("thread_id");if(thread==null)thread="";
        // Restores the create and invite state, and the offer nonces are copied back key by key
        // from the nested bundle.
        if(saved!=null){nonce=saved.getString("nonce",nonce);query=saved.getString("query","");stage=saved.getString("stage","people");draftName=saved.getString("name","");draftDescription=saved.getString("description","");ArrayList<String>savedSelected=saved.getStringArrayList("selected");if(savedSelected!=null)selected.addAll(savedSelected);Bundle savedOffers=saved.getBundle("offer_nonces");if(savedOffers!=null)for(String key:savedOffers.keySet())offerNonces.put(key,savedOffers.getString(key));}
        // The root takes focus in touch mode (see the requestFocus below), so the search field
        // does not take focus at startup.
        root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(d(12),d(10),d(12),d(8));root.setFocusableInTouchMode(true);
        heading=t("Группы",23);root.addView(heading);root.addView(b("‹ Назад",this::onBackPressed));status=t("",13);root.addView(status);
        // search, selectedRow and count exist only in create and invite modes and stay null
        // otherwise. renderDetails checks search for null, and renderName is reached only from
        // create mode.
        if("create".equals(mode)||"invite".equals(mode)){
            search=input("Имя, позывной, телефон или имя в контактах",query);root.addView(search);
            // The contacts button appears only while permission is missing. Request code 1945 is
            // matched in onRequestPermissionsResult.
            if(checkSelfPermission(android.Manifest.permission.READ_CONTACTS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)root.addView(b("Поиск по телефонной книге",()->requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},1945)));
            HorizontalScrollView chipScroll=new HorizontalScrollView(this);chipScroll.addView(selectedRow=new LinearLayout(this));root.addView(chipScroll);count=t("Выбрано: 0 / 29",13);
            root.addView(count);watch(search,()->{query=search.getText().toString();renderPeople();});
        }
        // A height of 0 with weight 1 lets the scrolling body fill the space left under the header
        // controls.
        ScrollView scroll=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(Design.brandFrame(this,root));
        // Moves focus off the search field; see the focusable root above.
        root.requestFocus();
        // The aliases arrive asynchronously, and renderPeople returns early in modes where it does
        // not apply.
        RecipientNames.load(this,map->{localAliases=map;renderPeople();});
        load();
    }
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        // Reloads the aliases for request 1945 whether or not the permission was granted.
        if(requestCode==1945)RecipientNames.load(this,map->{localAliases=map;renderPeople();});
    }

    /**
     * Picks one request per mode. Each one goes through task(), so it is skipped while another
     * task is running.
     */
    private void load(){
        // The capabilities check comes first. If management_enabled is false it throws, and task()
        // shows the failure. Invite mode also fetches the group by thread into invitation_group.
        // On success a missing directory becomes an empty array, and the saved stage decides
        // whether the name screen or the people screen is drawn.
        if("create".equals(mode)||"invite".equals(mode))task(()->{if(!Api.call(this,"GET","/chat-groups/capabilities",null).optBoolean("management_enabled"))throw new IllegalStateException("Новые группы ещё проходят проверку");JSONObject value=Api.call(this,"GET","/state",null);if("invite".equals(mode))value.put("invitation_group",Api.call(this,"GET","/chat-groups/"+thread,null).getJSONObject("group"));return value;},value->{directory=value.optJSONArray("directory");invitationGroup=value.optJSONObject("invitation_group");if(directory==null)directory=new JSONArray();status.setText("Совместимая группа · история со вступления");if("name".equals(stage))renderName();else renderPeople();});
        else if("preview".equals(mode))task(()->Api.call(this,"GET","/chat-groups/links/"+getIntent().getStringExtra("link_token"),null),value->{JSONObject group=value.getJSONObject("group");heading.setText(group.optString("name"));body.removeAllViews();status.setText("since_join".equals(value.optString("history",value.optJSONObject("group")==null?"":value.optJSONObject("group").optString("history")))?"История для новых участников — со вступления":"Новые участники получают всю историю");body.addView(t("Создатель: "+group.optString("creator_name")+"\n"+group.optString("description"),16));body.addView(b("Отправить запрос на вступление",()->task(()->Api.call(this,"POST","/chat-groups/links/"+getIntent().getStringExtra("link_token"),new JSONObject()),x->{mode="invitations";load();})));});
        else if("invitations".equals(mode)){
            // Under E2eeManager.LOCK, if GroupTrust requires it, invitations come from the local
            // store, filtered by the current time. Contact labels are keyed by contact id, and
            // secure_review=true tells renderInvitations to use the verified card layout.
            // Otherwise the server list is fetched.
            task(()->{synchronized(E2eeManager.LOCK){E2eeStore store=E2eeStore.open(this);if(GroupTrust.required(store)){ContactPreferences.warm(this);JSONObject names=new JSONObject();JSONArray contacts=LinkContactSync.contacts(this,false);for(int i=0;i<contacts.length();i++){JSONObject contact=contacts.getJSONObject(i);names.put(contact.getString("id"),ContactPreferences.label(this,contact));}return Api.obj("secure_review",true,"reviews",store.groupInvitations(System.currentTimeMillis()),"local_names",names);}}return Api.call(this,"GET","/chat-groups/invitations",null);},this::renderInvitations);
        }
        else if("blocked".equals(mode))task(()->Api.call(this,"GET","/chat-groups/blocked",null),this::renderBlocked);
        else task(()->{JSONObject value=Api.call(this,"GET","/chat-groups/"+thread,null);E2eeStore store=E2eeStore.open(this);JSONObject local=store==null?new JSONObject():store.groupState("group-authority:"+thread);value.put("local_group_authority",store!=null&&GroupTrust.required(store)&&local.has("anchor")&&(local.has("pending")||local.optJSONObject("state")!=null&&local.getJSONObject("state").optLong("expires_at")<=System.currentTimeMillis()));return value;},this::renderDetails);
    }
    /**
     * Rebuilds the chips and checkbox list from directory on every call, including each keystroke
     * and each check change.
     */
    private void renderPeople(){
        // body is null until onCreate builds it. Alias callbacks can also arrive in modes or
        // stages where this list is not shown.
        if(body==null||!"create".equals(mode)&&!"invite".equals(mode)||!"people".equals(stage))return;
        heading.setText("invite".equals(mode)?"Пригласить участников":"Новая группа · участники");search.setVisibility(View.VISIBLE);count.setVisibility(View.VISIBLE);selectedRow.removeAllViews();body.removeAllViews();
        count.setText("Выбрано: "+selected.size()+" / 29");String needle=query.toLowerCase(Locale.ROOT).trim();
        for(int index=0;index<directory.length();index++){JSONObject person=directory.optJSONObject(index);if(person==null)continue;String id=person.optString("id"),label=person.optString("name");
            // Chips are built only for selected ids found in directory, and they ignore the search
            // filter. Tapping a chip removes the id and redraws.
            if(selected.contains(id)){TextView chip=t(label+" ×",13);chip.setBackground(Design.surface(this,Design.SURFACE_2,12));chip.setOnClickListener(v->{selected.remove(id);renderPeople();});selectedRow.addView(chip);}
            String alias=RecipientNames.alias(localAliases,person.optString("phone"));
            // Filters on name, phone, username and contact alias through RecipientNames.matches,
            // using the raw query.
            if(!RecipientNames.matches(query,new String[]{label,person.optString("phone"),person.optString("username"),alias}))continue;
            // With 29 ids already selected, checking another unchecks the box and shows a toast.
            // setChecked(false) fires the listener again, which removes an absent id and redraws.
            // Any other change updates selected and redraws the list.
            CheckBox checkBox=new CheckBox(this);checkBox.setText(label+(alias.isEmpty()?"":"\nВ контактах: "+alias));checkBox.setTextColor(Design.INK);checkBox.setMinHeight(d(48));checkBox.setChecked(selected.contains(id));checkBox.setOnCheckedChangeListener((button,checked)->{if(checked&&selected.size()>=29){button.setChecked(false);Toast.makeText(this,"В совместимой группе максимум 30 участников",Toast.LENGTH_SHORT).show();return;}if(checked)selected.add(id);else selected.remove(id);renderPeople();});body.addView(checkBox);
        }
        // Invite mode sends the invitations from this screen, while create mode moves on to the
        // name stage.
        if("invite".equals(mode)){
            if(invitationGroup!=null)body.addView(t("Приглашение в «"+invitationGroup.optString("name")+"»",14));
            body.addView(b("Отправить приглашения",this::inviteSelected));
        }else body.addView(b("Далее · название группы",()->{stage="name";renderName();}));
    }

    /**
     * Does nothing while busy, before the group has loaded, or with nobody selected.
     */
    private void inviteSelected(){
        if(busy||invitationGroup==null||selected.isEmpty())return;
        // Captures the group, sender, server and revision before the background work, so later UI
        // changes cannot alter a send already in flight.
        final String groupId=thread,groupName=invitationGroup.optString("name"),groupDescription=invitationGroup.optString("description"),sender=Api.prefs(this).getString("user_id",""),endpoint=Api.base(this);final long revision=invitationGroup.optLong("membership_revision");final List<String>ids=new ArrayList<>(selected);final Map<String,String>nonceByUser=new LinkedHashMap<>();
        // One nonce per invitee, kept across retries and restarts.
        for(String id:ids){if(!offerNonces.containsKey(id))offerNonces.put(id,UUID.randomUUID().toString());nonceByUser.put(id,offerNonces.get(id));}
        // Under the E2EE lock, when GroupTrust is required, one signed offer starts per invitee
        // with its stored nonce. Otherwise a single server invite is posted, carrying the
        // membership revision. On success the screen switches to details and reloads.
        task(()->{synchronized(E2eeManager.LOCK){E2eeManager.ensureReady(this);if(GroupTrust.required(E2eeStore.open(this))){for(String id:ids)GroupOfferActions.start(this,nonceByUser.get(id),groupId,id,groupName,groupDescription,sender,endpoint);return Api.obj("secure_offer",true);}return Api.call(this,"POST","/chat-groups/"+groupId+"/invite",Api.obj("membership_revision",revision,"member_ids",new JSONArray(ids)));}},value->{mode="details";load();});
    }

    /**
     * Creates new inputs on each call. Their watchers write into draftName and draftDescription,
     * so going back and forward again keeps the typed text.
     */
    private void renderName(){
        heading.setText("Новая группа · название");search.setVisibility(View.GONE);count.setVisibility(View.GONE);selectedRow.removeAllViews();body.removeAllViews();
        body.addView(t("Название группы · обязательно",14));name=input("Название группы",draftName);description=input("Описание · необязательно",draftDescription);
        body.addView(name);body.addView(t("Описание · необязательно",14));body.addView(description);watch(name,()->draftName=name.getText().toString());watch(description,()->draftDescription=description.getText().toString());
        body.addView(t("Новые участники получают сообщения со вступления. Приглашённых: "+selected.size()+". Они присоединятся после принятия приглашения и подготовки ключей.",14));
        // The trimmed name must be 1 to 80 characters, so "   " fails as empty. The saved nonce
        // and the untrimmed description draft are sent. After creation, the user id and server are
        // checked again before the new chat opens and this screen finishes.
        body.addView(b("Создать группу",()->{String groupName=name.getText().toString().trim();if(groupName.isEmpty()||groupName.length()>80){name.setError("Название от 1 до 80 символов");return;}String createNonce=nonce,createDescription=draftDescription,scope=Api.prefs(this).getString("user_id",""),endpoint=Api.base(this);JSONArray ids=new JSONArray(selected);task(()->GroupCreation.create(this,createNonce,groupName,createDescription,ids,true,scope,endpoint),created->{if(!scope.equals(Api.prefs(this).getString("user_id",""))||!endpoint.equals(Api.base(this)))throw new SecurityException("Аккаунт или сервер изменились");openChat(created.getString("id"));finish();});}));
    }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already in the task stack instead of
     * stacking a new one.
     */
    private void openChat(String id){startActivity(new Intent(this,ChatActivity.class).putExtra("thread_id",id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));}
    /**
     * The secure branch returns early, so it never reaches the blocked-groups button added at the
     * end of this method.
     */
    private void renderInvitations(JSONObject value)throws Exception{heading.setText("Приглашения в группы");body.removeAllViews();if(value.optBoolean("secure_review")){renderSecureInvitations(value.getJSONArray("reviews"),value.getJSONObject("local_names"));return;}JSONArray invitations=value.optJSONArray("invitations");status.setText(invitations==null||invitations.length()==0?"Приглашений нет":"Совместимые группы: история со вступления");
        // Only invitations in the "invited" state get accept, decline and block buttons; the
        // others show a waiting note.
        for(int index=0;invitations!=null&&index<invitations.length();index++){JSONObject invitation=invitations.getJSONObject(index);body.addView(t(invitation.optString("name")+"\nСоздатель: "+invitation.optString("creator_name"),18));String id=invitation.optString("id");if("invited".equals(invitation.optString("state"))){body.addView(b("Вступить",()->respond(id,"accept")));body.addView(b("Отказаться",()->respond(id,"decline")));body.addView(b("Больше не приглашать в эту группу",()->respond(id,"block")));}else body.addView(t("Ожидается одобрение и подготовка защищённой истории",14));}
        body.addView(b("Заблокированные группы",()->startActivity(new Intent(this,GroupActivity.class).putExtra("mode","blocked"))));
    }

    /**
     * Each entry carries a review, an invitation and a stage. The signer's user id is read from
     * the signed invitation document.
     */
    private void renderSecureInvitations(JSONArray reviews,JSONObject localNames)throws Exception{
        status.setText(reviews.length()==0?"Проверенных приглашений нет":"Приглашения проверены по ключам отправителя");
        for(int index=0;index<reviews.length();index++){
            JSONObject entry=reviews.getJSONObject(index);JSONObject review=entry.getJSONObject("review");JSONObject invitation=entry.getJSONObject("invitation");String id=invitation.getString("id"),reviewId=review.getString("review_id"),signer=invitation.getJSONObject("document").getJSONObject("signer").getString("user_id");
            // A local contact label wins; otherwise ContactPreferences supplies a name. When that
            // name is the unnamed-contact placeholder, the signer id is shown with a
            // verified-contact label.
            String sender=localNames.optString(signer,ContactPreferences.name(this,signer,"","","")),displaySender="Контакт без имени".equals(sender)?"Проверенный контакт · "+signer:sender;
            LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(d(12),d(8),d(12),d(8));card.setBackground(Design.surface(this,Design.SURFACE_2,14));LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(-1,-2);cardLp.setMargins(0,d(6),0,d(6));body.addView(card,cardLp);
            // The member count comes from the review document's members array. The expiry uses the
            // device's time-only format.
            card.addView(t(review.getString("name"),18));card.addView(t("Приглашает: "+displaySender,14));if(!review.getString("description").isEmpty())card.addView(t(review.getString("description"),14));card.addView(t("После вступления вам будет доступна вся сохранившаяся история группы. Участников после вступления: "+review.getJSONObject("document").getJSONArray("members").length(),13));card.addView(t("Приглашение действует до "+DateFormat.getTimeFormat(this).format(new Date(review.getLong("expires_at"))),12));
            // "signed" and "accepted" both mean consent is stored; any other stage has not been
            // confirmed yet.
            boolean signed="signed".equals(entry.getString("stage")),accepted="accepted".equals(entry.getString("stage"));
            if(signed)card.addView(t("Ваше согласие сохранено. Ожидается подтверждение вступления и подготовка ключей. После обрыва можно повторить отправку согласия.",14));
            else if(accepted)card.addView(t("Ваше согласие сохранено. Можно продолжить после прерывания.",14));
            // The same submit call handles every stage, and only the label changes. A reload
            // follows so the new stage is shown.
            Button primary=b(signed?"Повторить отправку согласия":accepted?"Продолжить вступление":"Подтвердить участие",()->task(()->GroupOfferActions.submit(this,id,reviewId),done->load()));primary.setMinHeight(d(48));card.addView(primary);
            // Decline is offered only before consent has been given.
            if(!signed&&!accepted){Button decline=b("Отказаться",()->task(()->{GroupInvitationActions.decline(this,id,reviewId);return new JSONObject();},done->load()));decline.setMinHeight(d(48));card.addView(decline);}
        }
    }

    /**
     * Posts accept, decline or block. Any action other than accept shows the declined message,
     * then the list reloads.
     */
    private void respond(String id,String action){task(()->Api.call(this,"POST","/chat-groups/"+id+"/respond",Api.obj("response",action)),value->{status.setText("accept".equals(action)?"Запрос принят. Ожидается подготовка ключей":"Приглашение отклонено");load();});}
    /**
     * Each blocked group gets a button that unblocks it and reloads the list.
     */
    private void renderBlocked(JSONObject value)throws Exception{heading.setText("Заблокированные группы");body.removeAllViews();JSONArray groups=value.optJSONArray("groups");status.setText(groups==null||groups.length()==0?"Заблокированных групп нет":"Запрет действует на всех ваших устройствах");for(int index=0;groups!=null&&index<groups.length();index++){JSONObject group=groups.getJSONObject(index);body.addView(b(group.optString("name")+" · Разрешить приглашения",()->task(()->Api.call(this,"POST","/chat-groups/"+group.optString("id")+"/unblock",new JSONObject()),done->load())));}}

    /**
     * Adds the membership revision from the last loaded details to the request object. If details
     * is missing or lacks that field, it returns without sending anything.
     */
    private void mutate(String path,JSONObject request){try{request.put("membership_revision",details.getJSONObject("group").getLong("membership_revision"));}catch(Exception e){return;}task(()->Api.call(this,"POST","/chat-groups/"+thread+"/"+path,request),done->load());}

    /**
     * The cancel button only closes the dialog; the action runs only on confirm.
     */
    private void confirm(String title,String message,Runnable action){new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Отмена",null).setPositiveButton("Подтвердить",(dialog,which)->action.run()).show();}

    /**
     * The early return still refreshes the status line, which may have been replaced by a task
     * message.
     */
    private void renderDetails(JSONObject value)throws Exception{
        // Polling reloads often; skip the rebuild when nothing changed.
        if(value.toString().equals(detailsFingerprint)){status.setText("closed".equals(value.getJSONObject("group").optString("group_status"))?"Группа закрыта":"Новые участники получают всю историю");return;}
        detailsFingerprint=value.toString();
        // Owners can also manage; a moderator can manage but gets no owner-only actions.
        details=value;JSONObject group=value.getJSONObject("group"),me=value.getJSONObject("me");boolean owner="owner".equals(me.optString("role")),manage=owner||"moderator".equals(me.optString("role"));heading.setText(group.optString("name"));status.setText("closed".equals(group.optString("group_status"))?"Группа закрыта":"Новые участники получают всю историю");body.removeAllViews();EditText peopleSearch=search;
        LinearLayout members;
        // An invite or create screen that switched to details still holds its people controls, so
        // they are hidden here.
        if(peopleSearch!=null){peopleSearch.setVisibility(View.GONE);count.setVisibility(View.GONE);selectedRow.removeAllViews();}
        body.addView(b("Открыть переписку",()->openChat(thread)));
        body.addView(t(group.optString("description"),14));
        body.addView(b("Мелодия этой группы",()->MessageTone.chooseGroup(this,thread,me.optBoolean("muted"),this::load)));
        // Sends the opposite of the current muted flag through the settings mutation.
        body.addView(b(me.optBoolean("muted")?"Включить уведомления":"Отключить уведомления",()->mutate("settings",Api.obj("muted",!me.optBoolean("muted")))));
        body.addView(b("Удалить мою историю на всех устройствах",()->confirm("Удалить вашу историю?","История других участников останется. Это не удаляет саму группу.",()->task(()->Api.call(this,"POST","/chats/"+thread+"/delete",Api.obj("for_everyone",false)),done->load()))));
        // Shown to managers when load() marked local group authority as needing attention, which
        // means a pending change or an expired state. It publishes "resume" if a pending entry
        // exists and "renew" otherwise, then renews once more if the result asks for it.
        if(manage&&value.optBoolean("local_group_authority"))body.addView(b("Завершить настройку группы",()->task(()->{synchronized(E2eeManager.LOCK){E2eeManager.ensureReady(this);E2eeStore store=E2eeStore.open(this);JSONObject ready=GroupTrust.publish(this,store,thread,store.groupState("group-authority:"+thread).has("pending")?"resume":"renew");if(ready.optBoolean("needs_renewal"))ready=GroupTrust.publish(this,store,thread,"renew");return ready;}},done->load())));
        // Only the user named as the transfer recipient sees the accept button.
        JSONObject transfer=value.optJSONObject("transfer");if(transfer!=null&&Api.prefs(this).getString("user_id","").equals(transfer.optString("to_user_id")))body.addView(b("Принять владение группой",()->mutate("transfer",Api.obj("accept",true))));
        if(manage&&"open".equals(group.optString("group_status"))){
            // Opens a separate invite screen. mode returns to "details" right away so that this
            // screen's poll keeps running.
            body.addView(b("Пригласить участников",()->{mode="invite";stage="people";selected.clear();startActivity(new Intent(this,GroupActivity.class).putExtra("mode","invite").putExtra("thread_id",thread));mode="details";}));
            body.addView(b("Изменить название и описание",this::editGroup));
            // The link request carries the membership revision, and its result opens the QR
            // dialog.
            body.addView(b("Ссылка и QR для приглашения",()->task(()->Api.call(this,"POST","/chat-groups/"+thread+"/link",Api.obj("membership_revision",group.optLong("membership_revision"))),this::showLink)));
            body.addView(b("Отозвать ссылку",()->mutate("link",Api.obj("revoke",true))));
        }
        // Candidates in the invited state are only listed. Others can be approved through the
        // plain server call when group_protocol is 0, and through GroupCrypto otherwise.
        JSONArray pending=value.optJSONArray("pending");for(int index=0;pending!=null&&index<pending.length();index++){JSONObject candidate=pending.getJSONObject(index);body.addView(t(candidate.optString("name")+" · "+("invited".equals(candidate.optString("state"))?"приглашён":"ждёт доступа"),14));if(!"invited".equals(candidate.optString("state")))body.addView(b("Одобрить вступление",()->task(()->{if(group.optInt("group_protocol")==0)return Api.call(this,"POST","/chat-groups/"+thread+"/approve",Api.obj("membership_revision",group.optLong("membership_revision"),"user_id",candidate.optString("user_id")));return GroupCrypto.approve(this,thread,candidate.optString("user_id"));},done->load())));}
        // Starts from the shared query, so the member filter text survives a rebuild.
        EditText memberSearch=input("Поиск участников",query);body.addView(memberSearch);members=new LinearLayout(this);members.setOrientation(LinearLayout.VERTICAL);body.addView(members);
        Runnable rebuildMembers=()->{
            // Matches a case-insensitive substring of the name only; an empty field lists every
            // member.
            members.removeAllViews();JSONArray items=value.optJSONArray("members");String needle=memberSearch.getText().toString().toLowerCase(Locale.ROOT);
            for(int index=0;items!=null&&index<items.length();index++){
                JSONObject item=items.optJSONObject(index);if(item==null||!item.optString("name").toLowerCase(Locale.ROOT).contains(needle))continue;
                String id=item.optString("user_id"),role=item.optString("role");TextView row=t(item.optString("name")+" · "+("owner".equals(role)?"владелец":"moderator".equals(role)?"помощник":"участник"),15);members.addView(row);
                // Owner rows are never clickable. Owners get a role toggle and a transfer option,
                // and every manager can remove members. The chosen label decides the action: the
                // assistant-role word selects the role change, the transfer prefix selects
                // transfer, and anything else selects removal.
                if(manage&&!"owner".equals(role))row.setOnClickListener(v->{List<String>choices=new ArrayList<>();if(owner){choices.add("moderator".equals(role)?"Снять роль помощника":"Назначить помощником");choices.add("Передать владение");}choices.add("Исключить участника");new AlertDialog.Builder(this).setTitle(item.optString("name")).setItems(choices.toArray(new String[0]),(dialog,which)->{String selected=choices.get(which);if(selected.contains("помощник"))mutate("role",Api.obj("user_id",id,"role","moderator".equals(role)?"member":"moderator"));else if(selected.startsWith("Передать"))confirm("Передать владение?","Получатель должен подтвердить передачу.",()->mutate("transfer",Api.obj("user_id",id)));else confirm("Исключить участника?",item.optString("name"),()->mutate("remove",Api.obj("user_id",id)));}).show();});
            }
        };
        // Each keystroke updates the shared query and rebuilds only the member rows, not the whole
        // body.
        watch(memberSearch,()->{query=memberSearch.getText().toString();rebuildMembers.run();});
        rebuildMembers.run();
        // Owners get clear, close and delete; everyone else gets leave. Clear and delete also send
        // the group name as confirm_name.
        if(owner){
            body.addView(b("Очистить историю для всех",()->confirm("Очистить историю группы?","Сообщения и вложения на сервере будут удалены. Внешние копии участников удалить невозможно.",()->mutate("clear",Api.obj("confirm_name",group.optString("name"))))));
            body.addView(b("Закрыть группу",()->confirm("Закрыть группу?","Сообщения, вступления и звонки прекратятся.",()->mutate("close",new JSONObject()))));
            body.addView(b("Удалить группу для всех",()->confirm("Удалить группу для всех?","Переписка на сервере будет удалена. Это действие необратимо.",()->task(()->Api.call(this,"POST","/chat-groups/"+thread+"/delete",Api.obj("membership_revision",group.optLong("membership_revision"),"confirm_name",group.optString("name"))),done->finish()))));
        }else body.addView(b("Выйти из группы",()->confirm("Выйти?","Повторное приглашение возможно. Запретить его можно в приглашении.",()->task(()->Api.call(this,"POST","/chat-groups/"+thread+"/leave",Api.obj("membership_revision",group.optLong("membership_revision"))),done->finish()))));
    }

    /**
     * The save handler is attached when the dialog is shown, so an empty name keeps the dialog
     * open with an error. The check uses the trimmed name, but the untrimmed text is sent.
     */
    private void editGroup(){JSONObject group=details.optJSONObject("group");LinearLayout fields=new LinearLayout(this);fields.setOrientation(LinearLayout.VERTICAL);fields.setPadding(d(18),d(12),d(18),d(8));EditText nameInput=input("Название группы",group.optString("name"));EditText descriptionInput=input("Описание",group.optString("description"));descriptionInput.setSingleLine(false);descriptionInput.setMaxLines(4);fields.addView(t("Название группы",13));fields.addView(nameInput);fields.addView(t("Описание",13));fields.addView(descriptionInput);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Настройки группы").setView(fields).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).create();dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String newName=nameInput.getText().toString().trim();if(newName.isEmpty()){nameInput.setError("Введите название");return;}mutate("edit",Api.obj("name",nameInput.getText().toString(),"description",descriptionInput.getText().toString()));dialog.dismiss();}));dialog.show();}
    /**
     * Shows the URL as a 720-pixel QR image and as selectable text, and Share sends it as plain
     * text through a chooser.
     */
    private void showLink(JSONObject value)throws Exception{String url=value.getString("url");LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);ImageView image=new ImageView(this);image.setImageBitmap(QrCode.bitmap(url,720));image.setAdjustViewBounds(true);panel.addView(image,new LinearLayout.LayoutParams(-1,d(240)));TextView text=t(url,13);text.setTextIsSelectable(true);panel.addView(text);panel.addView(t("Срок: 7 дней. Вступление после одобрения владельцем или помощником.",13));new AlertDialog.Builder(this).setTitle("Приглашение в группу").setView(panel).setPositiveButton("Поделиться",(dialog,which)->{Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,url);startActivity(Intent.createChooser(share,"Приглашение"));}).setNegativeButton("Закрыть",null).show();}
    /**
     * Saves everything onCreate restores. offerNonces go into a nested bundle, one string per
     * invitee id.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("nonce",nonce);out.putString("query",query);out.putString("stage",stage);out.putString("name",draftName);out.putString("description",draftDescription);out.putStringArrayList("selected",new ArrayList<>(selected));Bundle offers=new Bundle();for(Map.Entry<String,String>entry:offerNonces.entrySet())offers.putString(entry.getKey(),entry.getValue());out.putBundle("offer_nonces",offers);}
    /**
     * Back on the create name stage returns to the people list instead of closing the screen.
     */
    @Override public void onBackPressed(){if("create".equals(mode)&&"name".equals(stage)){stage="people";renderPeople();return;}super.onBackPressed();}
    /**
     * Clears queued posts and the poll. Results posted later are dropped by task's destroyed
     * check.
     */
    @Override protected void onDestroy(){main.removeCallbacksAndMessages(null);io.shutdown();super.onDestroy();}
    /**
     * Stops the poll; visible=false also keeps an already-posted run from rescheduling itself.
     */
    @Override protected void onPause(){visible=false;main.removeCallbacks(poll);super.onPause();}
    /**
     * Wakes the history worker and starts the poll 5 seconds later, which refreshes the details
     * and invitation screens.
     */
    @Override protected void onResume(){super.onResume();GroupHistoryWorker.wake(this);visible=true;main.postDelayed(poll,5_000);}
}
