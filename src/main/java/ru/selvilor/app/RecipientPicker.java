/*
 * Builds full-screen dialogs that let the user pick one chat or several from a supplied list,
 * filtering rows as the search text changes. show passes a single item to onPick. showMultiple
 * keeps a toggled set of ids, shows it as removable chips and hands copies of the chosen items to
 * onSend. Both register their alias loader in pending, so permissionResult can reload aliases
 * after the READ_CONTACTS prompt, and both rerender when aliases arrive. showMultiple stores its
 * selection and query in a static map keyed by server, user and scope, so reopening with the same
 * key restores them.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

final class RecipientPicker {
    /**
     * Request code sent with the READ_CONTACTS request; permissionResult reacts only to this
     * value.
     */
    static final int CONTACTS=1945;
    /**
     * Latest alias loader per activity. Weak keys let a destroyed activity drop out without an
     * explicit remove, and a newer dialog on the same activity replaces the entry.
     */
    private static final Map<Activity,Runnable> pending=new WeakHashMap<>();
    /**
     * Multi-select state that outlives a single dialog, keyed by server base, user id and scope;
     * every access synchronizes on the map itself.
     */
    private static final Map<String,Selection> selections=new HashMap<>();
    /**
     * Returns true for the contacts code even when no loader is pending, so the caller treats that
     * code as handled; a pending loader reruns and rerenders its open dialog with fresh aliases.
     */
    static boolean permissionResult(Activity activity,int code){ if(code!=CONTACTS) return false; Runnable action=pending.get(activity); if(action!=null) action.run(); return true; }

    /**
     * Single pick: the first tapped row dismisses the dialog and passes that chat to onPick.
     * onCancel runs only on back or the cancel button, because picking uses dismiss rather than
     * cancel.
     */
    static void show(Activity activity,String title,List<JSONObject> source,Function<JSONObject,String> phoneOf,Consumer<JSONObject> onPick,Runnable onCancel){
        Dialog dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar);
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Design.dp(activity,16),Design.dp(activity,16),Design.dp(activity,16),Design.dp(activity,12)); root.setFitsSystemWindows(true);
        root.setBackgroundColor(Design.PAGE); root.setFocusableInTouchMode(true); root.addView(Design.text(activity,title,22,true));
        EditText search=new EditText(activity); search.setSingleLine(true); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED);
        search.setHint("Имя, позывной, номер или имя в контактах"); root.addView(search,new LinearLayout.LayoutParams(-1,-2));
        Button contacts=new Button(activity); contacts.setAllCaps(false); contacts.setText("Разрешить поиск по телефонной книге"); root.addView(contacts);
        TextView count=Design.text(activity,"",13,false); root.addView(count); ListView list=new ListView(activity);
        root.addView(list,new LinearLayout.LayoutParams(-1,0,1)); Button cancel=new Button(activity); cancel.setAllCaps(false); cancel.setText("Отмена");
        root.addView(cancel,new LinearLayout.LayoutParams(-1,Design.dp(activity,48))); dialog.setContentView(root);
        // One-element arrays are mutable holders that the lambdas below can write. visible stays
        // index-aligned with the adapter labels, so a row position maps straight to its chat.
        boolean[] finished={false}; List<JSONObject> visible=new ArrayList<>(); Map<String,String>[] aliases=new Map[]{Collections.emptyMap()};
        Runnable render=()->{ visible.clear(); List<String> labels=new ArrayList<>();
            // A chat is kept if the query matches any of its names, phone, alias or username.
            // Groups show their bare title, and a chat whose user id, peer id and id are all empty
            // falls back to RecipientNames.display.
            for(JSONObject chat:source){ String chatTitle=chat.optString("name","Диалог"); String candidate=phoneOf.apply(chat); String ladoga=RecipientNames.alias(aliases[0],candidate); String userId=chat.optString("_recipient_user_id",chat.optString("_peer_id",chat.optString("id"))); String contactName=PrivateContactNames.custom(activity,userId); String label=userId.isEmpty()?RecipientNames.display(chatTitle,candidate,ladoga):PrivateContactNames.display(activity,userId,chat.optString("_profile_name",chatTitle),candidate,ladoga); String query=search.getText().toString(); if(RecipientNames.matches(query,new String[]{chatTitle,candidate,ladoga,contactName,label,chat.optString("_profile_name"),chat.optString("username")})){ visible.add(chat); labels.add("group".equals(chat.optString("kind"))?chatTitle:label); } }
            // The contacts button is hidden once READ_CONTACTS is granted, so each render shows it
            // only while the permission is missing.
            list.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,labels){ @Override public View getView(int position,View reusable,ViewGroup parent){ TextView row=(TextView)super.getView(position,reusable,parent); row.setTextColor(Design.INK); row.setTextSize(16); row.setMinHeight(Design.dp(activity,60)); return row; } }); count.setText(visible.isEmpty()?"Никого не найдено":"Найдено: "+visible.size()); contacts.setVisibility(activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED?View.GONE:View.VISIBLE);
        };
        // Results that arrive after the dialog has closed are ignored. Registering the loader in
        // pending lets a granted permission trigger a fresh load.
        Runnable load=()->RecipientNames.load(activity,map->{ if(dialog.isShowing()){ aliases[0]=map; render.run(); } }); pending.put(activity,load); contacts.setOnClickListener(v->activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},CONTACTS));
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int start,int removed,int added){} public void onTextChanged(CharSequence s,int start,int removed,int added){render.run();} public void afterTextChanged(Editable e){} });
        // finished stops a second tap from delivering another pick before dismissal completes; the
        // bounds check guards against a click on a row from a stale adapter.
        list.setOnItemClickListener((parent,view,position,id)->{ if(finished[0]||position>=visible.size()) return; JSONObject selected=visible.get(position); finished[0]=true; dialog.dismiss(); onPick.accept(selected); }); cancel.setOnClickListener(v->dialog.cancel());
        // On dismiss, the loader is removed only if it is still this dialog's, so a newer dialog's
        // entry on the same activity survives.
        dialog.setOnCancelListener(v->{ if(onCancel!=null) onCancel.run(); }); dialog.setOnDismissListener(v->{ if(pending.get(activity)==load) pending.remove(activity); }); dialog.show(); dialog.getWindow().setLayout(-1,-1);
        // Rendering once with empty aliases shows the list at once; the load that follows
        // rerenders it when aliases arrive.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); root.requestFocus(); render.run(); load.run();
    }

    /**
     * Multi pick: rows toggle membership in a persisted Selection, and Send delivers copies of the
     * chosen items in the order they were first selected.
     */
    static void showMultiple(Activity activity,String title,String scope,List<JSONObject> source,Function<JSONObject,String> phoneOf,Consumer<List<JSONObject>> onSend,Runnable onCancel){
        // Parts are joined by newlines, so each combination of server, account and scope gets its
        // own stored selection.
        String key=Api.base(activity)+"\n"+Api.prefs(activity).getString("user_id","")+"\n"+scope;
        // Selections untouched for ten minutes are discarded.
        Selection retained; synchronized(selections){ selections.entrySet().removeIf(e->System.currentTimeMillis()-e.getValue().touched>600000); retained=selections.computeIfAbsent(key,k->new Selection()); }
        final Selection chosen=retained;
        retained.touched=System.currentTimeMillis(); Set<String> currentIds=new HashSet<>();
        // Ids no longer present in source are dropped, so a restored selection never counts or
        // sends an item this list lacks.
        for(JSONObject item:source) currentIds.add(item.optString("id")); retained.ids.retainAll(currentIds);
        Dialog dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar);
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Design.dp(activity,14),Design.dp(activity,12),Design.dp(activity,14),Design.dp(activity,8));
        root.setFitsSystemWindows(true); root.setBackgroundColor(Design.PAGE); root.setFocusableInTouchMode(true); root.addView(Design.text(activity,title,21,true));
        // The saved query is restored before the text watcher is attached, so setting it does not
        // trigger a render yet.
        EditText search=new EditText(activity); search.setSingleLine(true); search.setTextColor(Design.INK); search.setHintTextColor(Design.MUTED); search.setHint("Имя, позывной, номер или имя в контактах"); search.setText(retained.query); root.addView(search,new LinearLayout.LayoutParams(-1,-2));
        Button contacts=new Button(activity); contacts.setAllCaps(false); contacts.setText("Разрешить поиск по телефонной книге"); root.addView(contacts);
        HorizontalScrollView chipScroller=new HorizontalScrollView(activity); chipScroller.setHorizontalScrollBarEnabled(false); LinearLayout chips=new LinearLayout(activity); chipScroller.addView(chips);
        root.addView(chipScroller,new LinearLayout.LayoutParams(-1,-2)); TextView count=Design.text(activity,"",13,false); root.addView(count); ListView list=new ListView(activity); list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout buttons=new LinearLayout(activity); Button cancel=new Button(activity); Button send=new Button(activity); cancel.setAllCaps(false); send.setAllCaps(false); cancel.setText("Отмена"); cancel.setMinHeight(Design.dp(activity,52)); send.setMinHeight(Design.dp(activity,52)); buttons.addView(cancel,new LinearLayout.LayoutParams(-2,-2)); buttons.addView(send,new LinearLayout.LayoutParams(0,-2,1)); root.addView(buttons); dialog.setContentView(root);
        // catalog maps id to item in source order; if two items share an id, the later one wins.
        List<JSONObject> visible=new ArrayList<>(); Map<String,JSONObject> catalog=new LinkedHashMap<>(); for(JSONObject item:source) catalog.put(item.optString("id"),item);
        // display and update sit in arrays so that listeners created inside them can call each
        // other and themselves.
        Map<String,String>[] aliasesRef=new Map[]{Collections.emptyMap()}; ArrayAdapter<String>[] adapterRef=new ArrayAdapter[1]; boolean[] finished={false}; Runnable[] display={null},update={null};
        // Groups are labelled by name alone. Other chats go through PrivateContactNames.display,
        // with the profile name preferred over the chat name.
        Function<JSONObject,String> label=item->{ String candidate=phoneOf.apply(item); String chatTitle=item.optString("_profile_name",item.optString("name","Диалог")); String userId=item.optString("_recipient_user_id",item.optString("_peer_id",item.optString("id"))); if("group".equals(item.optString("kind"))) return item.optString("name","Группа"); return PrivateContactNames.display(activity,userId,chatTitle,candidate,RecipientNames.alias(aliasesRef[0],candidate)); };
        // Refreshes everything derived from the selection: counters, the Send button (disabled
        // when empty or already sent), the chip row and the row checkmarks. It also renews
        // touched, so a selection in use is not purged.
        update[0]=()->{ chosen.touched=System.currentTimeMillis(); count.setText("Выбрано: "+chosen.ids.size()+" · найдено: "+visible.size()); send.setText("Отправить · "+chosen.ids.size()); send.setEnabled(!chosen.ids.isEmpty()&&!finished[0]); chips.removeAllViews(); chipScroller.setVisibility(chosen.ids.isEmpty()?View.GONE:View.VISIBLE);
            // Iterates over a copy because chip listeners modify chosen.ids; an id with no catalog
            // entry gets no chip.
            for(String id:new ArrayList<>(chosen.ids)){ JSONObject selected=catalog.get(id); if(selected==null) continue; TextView chip=Design.text(activity,"× "+label.apply(selected),13,true); chip.setMaxLines(1); chip.setMaxWidth(Design.dp(activity,210)); chip.setEllipsize(TextUtils.TruncateAt.END); chip.setMinHeight(Design.dp(activity,48)); chip.setPadding(Design.dp(activity,10),0,Design.dp(activity,10),0); chip.setBackground(Design.surface(activity,Design.SURFACE_2,14));
                // Tapping a chip deselects its item and rebuilds the chips and counters.
                chip.setOnClickListener(v->{ chosen.ids.remove(id); if(adapterRef[0]!=null) adapterRef[0].notifyDataSetChanged(); update[0].run(); }); chips.addView(chip); }
            // Reapplies the checked state for every visible row so the list's own choice state
            // matches chosen.ids.
            for(int index=0;index<visible.size();index++) list.setItemChecked(index,chosen.ids.contains(visible.get(index).optString("id")));
        };
        // Captures the scroll position before the adapter is replaced so it can be restored
        // afterwards.
        display[0]=()->{ int first=list.getFirstVisiblePosition(),offset=list.getChildCount()>0?list.getChildAt(0).getTop():0; visible.clear(); List<String> labels=new ArrayList<>();
            // Filtering reads chosen.query, which the text watcher updates before it calls
            // display.
            for(JSONObject chat:source){ String candidate=phoneOf.apply(chat); String ladoga=RecipientNames.alias(aliasesRef[0],candidate); String chatTitle=chat.optString("_profile_name",chat.optString("name","Диалог")); String userId=chat.optString("_recipient_user_id",chat.optString("_peer_id",chat.optString("id"))); String contactName=PrivateContactNames.custom(activity,userId); if(ContactLabels.matches(chosen.query,new String[]{chatTitle,candidate,ladoga,chat.optString("name"),chat.optString("username"),contactName})){ visible.add(chat); labels.add(label.apply(chat)); } }
            // getView sets the check from chosen.ids so a recycled row never shows a stale mark.
            adapterRef[0]=new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_multiple_choice,labels){ @Override public View getView(int position,View reusable,ViewGroup parent){ CheckedTextView row=(CheckedTextView)super.getView(position,reusable,parent); row.setTextColor(Design.INK); row.setTextSize(15); row.setMinHeight(Design.dp(activity,52)); row.setChecked(chosen.ids.contains(visible.get(position).optString("id"))); return row; } };
            // The position is restored, clamped to the new last row: with first at 30 and 5
            // matches, the list goes to row 4 at the old offset.
            list.setAdapter(adapterRef[0]); if(!visible.isEmpty()) list.setSelectionFromTop(Math.min(first,visible.size()-1),offset); contacts.setVisibility(activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED?View.GONE:View.VISIBLE); update[0].run();
        };
        Runnable load=()->RecipientNames.load(activity,map->{ if(dialog.isShowing()){ aliasesRef[0]=map; display[0].run(); } }); pending.put(activity,load); contacts.setOnClickListener(v->activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},CONTACTS));
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int removed,int added){}public void onTextChanged(CharSequence s,int start,int removed,int added){retained.query=s.toString();display[0].run();}public void afterTextChanged(Editable e){}});
        // Toggle: remove returns false when the id was absent, and the id is then added;
        // LinkedHashSet keeps first-selection order.
        list.setOnItemClickListener((parent,view,position,id)->{ if(finished[0]||position>=visible.size()) return; String selectedId=visible.get(position).optString("id"); if(!chosen.ids.remove(selectedId)) chosen.ids.add(selectedId); adapterRef[0].notifyDataSetChanged(); update[0].run(); });
        // Each chosen item is copied through its JSON text before _recipient_label is added, so
        // the source items stay unchanged. If no copy succeeds, the dialog stays open and Send is
        // re-enabled; a successful send drops the stored selection.
        send.setOnClickListener(v->{ if(finished[0]||chosen.ids.isEmpty()) return; finished[0]=true; List<JSONObject> selected=new ArrayList<>(); for(String id:chosen.ids){ JSONObject item=catalog.get(id); if(item!=null) try{ JSONObject copy=new JSONObject(item.toString()); copy.put("_recipient_label",label.apply(item)); selected.add(copy); }catch(JSONException ignored){} } if(selected.isEmpty()){ finished[0]=false; update[0].run(); return; } synchronized(selections){ selections.remove(key); } dialog.dismiss(); onSend.accept(selected); });
        cancel.setOnClickListener(v->dialog.cancel());
        // Cancelling discards the stored selection before onCancel runs.
        dialog.setOnCancelListener(v->{ synchronized(selections){ selections.remove(key); } if(onCancel!=null) onCancel.run(); });
        // A dismissal caused by a configuration change keeps the selection, so reopening with the
        // same key restores the ids and the query; any other dismissal drops it.
        dialog.setOnDismissListener(v->{ if(pending.get(activity)==load) pending.remove(activity); if(!activity.isChangingConfigurations()) synchronized(selections){ selections.remove(key); } });
        dialog.show(); dialog.getWindow().setLayout(-1,-1); dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); root.requestFocus(); display[0].run(); load.run();
    }
    private RecipientPicker(){}
    /**
     * ids keeps insertion order, query holds the search text, and touched is the last-use time in
     * milliseconds checked by the ten-minute purge.
     */
    private static final class Selection { final LinkedHashSet<String> ids=new LinkedHashSet<>(); String query=""; long touched=System.currentTimeMillis(); }
}
