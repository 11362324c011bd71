/*
 * Shows one Monday-to-Sunday week of staff schedule entries and lets the user page between weeks,
 * add, change, delete and inspect the history of entries. Every request runs on the single
 * background executor, and results are posted back to the main thread, which alone touches the
 * views and the fields busy, reloadAfter, entries and catalog. load() fetches the decrypted
 * catalog from /state and the week's entries from /schedule, then render() rebuilds the list from
 * them. The add/edit dialog builds its choices from the catalog kept by the last successful load,
 * so it does nothing until one load has finished. Each save or delete ends by calling load()
 * again.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleActivity extends MayakActivity {
    /**
     * A single worker thread, so requests run one at a time in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the UI thread, the only thread that may touch views and the load
     * flags.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread. While it is set, further load() calls are not
     * queued: they set reloadAfter, and the running load drops its answer and loads once more.
     */
    private boolean busy;
    /**
     * Set when load() is called while a load is running; reloadIfAsked() consumes it.
     */
    private boolean reloadAfter;
    private LinearLayout rows;
    private TextView status;
    private TextView period;
    /**
     * Replaced wholesale by each successful load; missing or non-array "entries" becomes an empty
     * array.
     */
    private JSONArray entries = new JSONArray();
    /**
     * The decrypted /state answer with "groups" and "users"; stays null until the first load
     * succeeds, and edit() returns early while it is null.
     */
    private JSONObject catalog;
    /**
     * After onCreate this always holds a Monday at 00:00 local time, and it is the start of the
     * range sent to the server.
     */
    private Calendar week = Calendar.getInstance();
    /**
     * When non-empty it is sent as a URI-encoded group_id parameter on the schedule request.
     */
    private String groupFilter = "";

    private int dpToPixels(float dp) {
        return Design.dp(this, dp);
    }

    @Override
    public void onCreate(Bundle saved) {
        Design.prepare(this);
        super.onCreate(saved);
        Design.window(this);
        if (saved != null) {
            // A restored week is normalised to its Monday below, just like the current time.
            week.setTimeInMillis(saved.getLong("week", System.currentTimeMillis()));
        }
        // Неделя всегда начинается с понедельника.
        Calendar monday = (Calendar) week.clone();
        // With Monday as the first day, setting DAY_OF_WEEK stays inside the Monday-first week, so
        // a Sunday moves back six days and a Wednesday two, never forward.
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        week = monday;
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPixels(14), dpToPixels(8), dpToPixels(14), dpToPixels(8));
        var top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("‹", this::finish),
                new LinearLayout.LayoutParams(dpToPixels(44), dpToPixels(44)));
        top.addView(Design.header(this,
                "Расписание", "Дежурства · выходные · отсутствие"),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);
        var nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(button("‹", () -> shift(-7)),
                new LinearLayout.LayoutParams(dpToPixels(46), dpToPixels(44)));
        period = Design.text(this, "", 15, true);
        period.setGravity(Gravity.CENTER);
        nav.addView(period, new LinearLayout.LayoutParams(0,
                dpToPixels(44), 1));
        nav.addView(button("›", () -> shift(7)),
                new LinearLayout.LayoutParams(dpToPixels(46), dpToPixels(44)));
        root.addView(nav);
        status = Design.text(this, "Загружаем расписание…", 13, false);
        status.setTextColor(Design.MUTED);
        status.setPadding(dpToPixels(4), dpToPixels(8), dpToPixels(4), dpToPixels(8));
        root.addView(status);
        var scroll = new ScrollView(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(Design.navigation(this, "Расписание"));
        setContentView(Design.brandFrame(this, root));
        // The period label must be set before the first load so the header shows the week while
        // data is pending.
        updatePeriod();
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keeps the shown week across recreation, such as rotation; onCreate reads it back under
        // the same key.
        out.putLong("week", week.getTimeInMillis());
    }

    private TextView button(String label, Runnable action) {
        var view = Design.text(this, label, 22, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Design.surface(this, Design.SURFACE, 16));
        // Wraps the Runnable so callers can pass method references or lambdas without the clicked
        // view.
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Mutates the shared week in place, then refreshes the label and reloads; with days as ±7 the
     * field stays on a Monday.
     */
    private void shift(int days) {
        // Adding by calendar days keeps local midnight even across a daylight-saving change, where
        // adding raw milliseconds would not.
        week.add(Calendar.DAY_OF_MONTH, days);
        updatePeriod();
        load();
    }

    private void updatePeriod() {
        var end = (Calendar) week.clone();
        end.add(Calendar.DAY_OF_MONTH, 6);
        var dayFormat = new SimpleDateFormat("d MMM", new Locale("ru"));
        // For example a week starting on a Monday shows that day and the following Sunday, six
        // days later, both as day and short Russian month.
        period.setText(dayFormat.format(week.getTime()) + " — " + dayFormat.format(end.getTime()));
    }

    private long from() {
        return week.getTimeInMillis();
    }

    /**
     * End of the range is the next Monday at 00:00, seven days after from(), so the range covers
     * the whole Sunday.
     */
    private long to() {
        var end = (Calendar) week.clone();
        end.add(Calendar.DAY_OF_MONTH, 7);
        return end.getTimeInMillis();
    }

    private void load() {
        // After onDestroy the executor takes no tasks, so an answer that arrives later loads nothing.
        if (isDestroyed()) {
            return;
        }
        if (busy) {
            reloadAfter = true;
            return;
        }
        busy = true;
        status.setText("Загружаем…");
        io.execute(() -> {
            try {
                // The catalog is fetched and decrypted first; if either call throws, the schedule
                // request is never made and the catch path reports the error.
                var state = SecureTransport.decryptState(this, Api.call(this, "GET", "/state", null));
                var response = Api.call(this, "GET", "/schedule?from="
                        + from() + "&to=" + to()
                        + (groupFilter.isEmpty() ? "" : "&group_id="
                        + android.net.Uri.encode(groupFilter)), null);
                main.post(() -> {
                    // Cleared before any early return so a later load() is never blocked by a
                    // finished request.
                    busy = false;
                    if (isFinishing()) {
                        return;
                    }
                    // A week change or save during the request makes this answer stale, so it is
                    // discarded in favour of a fresh load.
                    if (reloadIfAsked()) {
                        return;
                    }
                    catalog = state;
                    entries = response.optJSONArray("entries");
                    if (entries == null) {
                        entries = new JSONArray();
                    }
                    status.setText(entries.length() == 0
                            ? "На эту неделю записей нет"
                            : "Записей: " + entries.length()
                            + (response.optBoolean("can_edit") ? " · нажмите запись для управления" : ""));
                    // The can_edit flag from this answer decides both the status hint and whether
                    // cards offer the edit menu.
                    render(response.optBoolean("can_edit"));
                });
            } catch (Exception exception) {
                main.post(() -> {
                    busy = false;
                    // Even a failed request yields to a pending reload instead of showing its
                    // error.
                    if (reloadIfAsked()) {
                        return;
                    }
                    status.setText("Не удалось загрузить · " + exception.getMessage());
                });
            }
        });
    }

    /**
     * Starts the load asked for while the last one ran, if any; the caller then drops its answer,
     * because the week changed or an entry was saved meanwhile.
     */
    private boolean reloadIfAsked() {
        if (!reloadAfter) {
            return false;
        }
        reloadAfter = false;
        load();
        return true;
    }

    /**
     * Clears and rebuilds the whole list: an optional add button, then for each of the seven days
     * a heading followed by that day's cards or a "Свободно" placeholder.
     */
    private void render(boolean canEdit) {
        rows.removeAllViews();
        if (canEdit) {
            var add = new LinearLayout(this);
            add.addView(button("＋ Запланировать смену", () -> edit(null)),
                    new LinearLayout.LayoutParams(-1, dpToPixels(48)));
            var params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dpToPixels(10);
            rows.addView(add, params);
        }
        for (int day = 0; day < 7; day++) {
            var date = (Calendar) week.clone();
            date.add(Calendar.DAY_OF_MONTH, day);
            var heading = Design.text(this, new SimpleDateFormat("EEEE, d MMMM", new Locale("ru"))
                    .format(date.getTime()), 14, true);
            heading.setTextColor(Design.BLUE);
            heading.setPadding(dpToPixels(8), dpToPixels(12), 0, dpToPixels(5));
            rows.addView(heading);
            boolean any = false;
            // Every entry is checked against every day, so the cost is seven passes over entries.
            for (int i = 0; i < entries.length(); i++) {
                var item = entries.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                var sameDay = Calendar.getInstance();
                var comparison = Calendar.getInstance();
                sameDay.setTimeInMillis(item.optLong("starts_at"));
                comparison.setTimeInMillis(item.optLong("ends_at"));
                // An entry is placed only under the day its start falls on, compared by year and
                // day of year in the device's time zone; an entry running past midnight does not
                // appear on the next day.
                if (sameDay.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                        && sameDay.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                    any = true;
                    rows.addView(card(item, canEdit));
                }
            }
            if (!any) {
                var empty = Design.text(this, "Свободно", 12, false);
                empty.setTextColor(Design.MUTED);
                empty.setPadding(dpToPixels(10), dpToPixels(4), 0, dpToPixels(7));
                rows.addView(empty);
            }
        }
    }

    /**
     * Builds one tappable card showing the name, kind, time range, group and an optional note on a
     * second line.
     */
    private View card(JSONObject item, boolean canEdit) {
        var row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dpToPixels(13), dpToPixels(10), dpToPixels(13), dpToPixels(10));
        row.setBackground(Design.surface(this, Design.SURFACE_2, 16));
        row.addView(Design.text(this, item.optString("user_name", "Сотрудник")
                + " · " + kind(item.optString("kind")), 15, true));
        var timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        var details = Design.text(this, timeFormat.format(new Date(item.optLong("starts_at")))
                + "–" + timeFormat.format(new Date(item.optLong("ends_at")))
                + " · " + item.optString("group_name")
                + (item.optString("note").isEmpty() ? "" : "\n" + item.optString("note")), 12, false);
        details.setTextColor(Design.MUTED);
        row.addView(details);
        // canEdit is captured when the card is built, so it reflects the answer that rendered it.
        row.setOnClickListener(ignored -> {
            if (!canEdit) {
                history(item);
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Запись расписания")
                    .setItems(
                            new String[]{"Изменить", "История изменений", "Удалить"},
                            (dialog, choice) -> {
                                // Choice positions follow the order of the items array just above:
                                // 0 edit, 1 history, anything else delete.
                                if (choice == 0) {
                                    edit(item);
                                } else if (choice == 1) {
                                    history(item);
                                } else {
                                    delete(item);
                                }
                            })
                    .setNegativeButton("Закрыть", null)
                    .show();
        });
        var params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dpToPixels(6));
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Any value other than "duty" or "day_off", including an empty one, is shown as absence.
     */
    private String kind(String value) {
        return "duty".equals(value) ? "Дежурство"
                : "day_off".equals(value) ? "Выходной" : "Отсутствие";
    }

    /**
     * Opens the add form when current is null and the change form otherwise, preloading its fields
     * from the entry.
     */
    private void edit(JSONObject current) {
        if (catalog == null) {
            return;
        }
        var groups = catalog.optJSONArray("groups");
        var users = catalog.optJSONArray("users");
        if (groups == null || users == null) {
            status.setText("Список групп или сотрудников недоступен");
            return;
        }
        // Positions in groupList match positions in groupAdapter, and the same holds for userList
        // and userAdapter, so spinner positions index straight into these lists.
        var groupList = new ArrayList<JSONObject>();
        var userList = new ArrayList<JSONObject>();
        for (int i = 0; i < groups.length(); i++) {
            groupList.add(groups.optJSONObject(i));
        }
        var form = new LinearLayout(this);
        form.setPadding(dpToPixels(4), dpToPixels(8), dpToPixels(4), 0);
        form.setOrientation(LinearLayout.VERTICAL);
        var groupSpinner = new Spinner(this);
        var userSpinner = new Spinner(this);
        var type = new Spinner(this);
        var groupAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item);
        var userAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item);
        var kindAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Дежурство", "Выходной", "Отсутствие"});
        for (var group : groupList) {
            groupAdapter.add(group.optString("name"));
        }
        groupSpinner.setAdapter(groupAdapter);
        type.setAdapter(kindAdapter);
        // Дата и время начала и окончания выбираются отдельными кнопками
        // с общим тегом-массивом [начало, окончание].
        var dateButton = button("Дата", () -> pickDate(dateHolder[0]));
        dateHolder[0] = dateButton;
        var fromButton = button("Начало", () -> pickTime(fromHolder[0]));
        fromHolder[0] = fromButton;
        var toButton = button("Окончание", () -> pickTime(toHolder[0]));
        toHolder[0] = toButton;
        var note = new EditText(this);
        note.setSingleLine(true);
        note.setHint("Рабочая заметка (необязательно)");
        form.addView(groupSpinner);
        form.addView(userSpinner);
        form.addView(type);
        form.addView(dateButton);
        form.addView(fromButton);
        form.addView(toButton);
        form.addView(note);
        // A new entry defaults to the shown week's Monday from 09:00 to 17:00.
        var start = Calendar.getInstance();
        var end = Calendar.getInstance();
        if (current != null) {
            start.setTimeInMillis(current.optLong("starts_at"));
            end.setTimeInMillis(current.optLong("ends_at"));
            note.setText(current.optString("note"));
        } else {
            start.setTimeInMillis(week.getTimeInMillis());
            start.set(Calendar.HOUR_OF_DAY, 9);
            end.setTimeInMillis(start.getTimeInMillis());
            end.set(Calendar.HOUR_OF_DAY, 17);
        }
        // One shared array holds the chosen start and end in milliseconds; all three buttons carry
        // the same array, so pickers and the save step see each other's changes.
        var tag = new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
        dateButton.setText(new SimpleDateFormat("d MMMM yyyy", new Locale("ru"))
                .format(start.getTime()));
        fromButton.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start.getTime()));
        toButton.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(end.getTime()));
        dateButton.setTag(tag);
        fromButton.setTag(tag);
        toButton.setTag(tag);
        // These listeners replace the ones passed to button() above, so each picker gets its own
        // button directly.
        fromButton.setOnClickListener(ignored -> pickTime(fromButton));
        toButton.setOnClickListener(ignored -> pickTime(toButton));
        dateButton.setOnClickListener(ignored -> pickDate(dateButton));
        // Rebuilds the user choices for the selected group: users count as active when "active" is
        // missing, must belong to that group and must hold the "responder" role.
        Runnable fillUsers = () -> {
            // Clearing first makes repeated runs safe, since the selection listener and the
            // explicit call below can both trigger it.
            userAdapter.clear();
            userList.clear();
            // A spinner position of -1, with nothing selected, is clamped to the first group.
            var group = groupList.isEmpty() ? ""
                    : groupList.get(Math.max(0, groupSpinner.getSelectedItemPosition()))
                    .optString("id");
            for (int i = 0; i < users.length(); i++) {
                var item = users.optJSONObject(i);
                if (item != null && item.optInt("active", 1) == 1
                        && item.optString("group_id").equals(group)
                        && hasRole(item, "responder")) {
                    userList.add(item);
                    userAdapter.add(item.optString("name"));
                }
            }
            userSpinner.setAdapter(userAdapter);
            if (current != null) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).optString("id")
                            .equals(current.optString("user_id"))) {
                        userSpinner.setSelection(i);
                    }
                }
            }
        };
        groupSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       android.view.View view, int position, long id) {
                fillUsers.run();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        if (current != null) {
            for (int i = 0; i < groupList.size(); i++) {
                if (groupList.get(i).optString("id")
                        .equals(current.optString("group_id"))) {
                    groupSpinner.setSelection(i);
                }
            }
        }
        // Runs once directly so users are listed right away, after the current entry's group has
        // been selected.
        fillUsers.run();
        if (current != null) {
            var selected = current.optString("kind");
            // The index order matches kindAdapter: duty 0, day off 1, everything else absence at
            // 2.
            type.setSelection("duty".equals(selected) ? 0
                    : "day_off".equals(selected) ? 1 : 2);
        }
        var dialog = new AlertDialog.Builder(this)
                .setTitle(current == null ? "Добавить запись" : "Изменить запись")
                .setView(form)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The save handler is attached after the dialog is shown, replacing the default one, so a
        // failed check leaves the dialog open instead of closing it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    if (userList.isEmpty() || groupList.isEmpty()) {
                        status.setText("В выбранной группе нет активных сотрудников ГБР");
                        return;
                    }
                    // The date button's tag is the same array the time pickers write to, so it
                    // holds the final start and end.
                    var chosenDate = (long[]) dateButton.getTag();
                    var startCalendar = Calendar.getInstance();
                    var endCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(chosenDate[0]);
                    endCalendar.setTimeInMillis(chosenDate[1]);
                    var startsAt = startCalendar.getTimeInMillis();
                    var endsAt = endCalendar.getTimeInMillis();
                    // Start and end always share a date, so a shift crossing midnight cannot be
                    // saved; an end equal to the start is also refused.
                    if (endsAt <= startsAt) {
                        status.setText("Время окончания должно быть позже начала");
                        return;
                    }
                    var payload = Api.obj(
                            "group_id", groupList.get(groupSpinner.getSelectedItemPosition()).optString("id"),
                            "user_id", userList.get(userSpinner.getSelectedItemPosition()).optString("id"),
                            "starts_at", startsAt,
                            "ends_at", endsAt,
                            "kind", new String[]{"duty", "day_off", "absence"}[type.getSelectedItemPosition()],
                            "note", note.getText().toString());
                    // New entries are posted to the collection path, and changes go to the entry's
                    // own path.
                    var path = current == null ? "/schedule"
                            : "/schedule/" + current.optString("id");
                    io.execute(() -> {
                        try {
                            Api.call(this, "POST", path, payload);
                            main.post(() -> {
                                // The dialog closes only after the server accepted the save; on
                                // failure it stays open and the message goes to the status line.
                                dialog.dismiss();
                                load();
                            });
                        } catch (Exception exception) {
                            main.post(() -> status.setText(exception.getMessage()));
                        }
                    });
                }));
        dialog.show();
    }

    // Holder-массивы позволяют обработчикам получить кнопки,
    // созданные уже после самих обработчиков.
    private final TextView[] dateHolder = new TextView[]{null};
    private final TextView[] fromHolder = new TextView[]{null};
    private final TextView[] toHolder = new TextView[]{null};

    /**
     * Moves both start and end to the picked date while keeping each one's time of day, then shows
     * the new date on the button.
     */
    private void pickDate(TextView target) {
        var tag = (long[]) target.getTag();
        var calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tag[0]);
        new DatePickerDialog(this, (picker, y, m, d) -> {
            calendar.set(y, m, d);
            var startCalendar = Calendar.getInstance();
            var endCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(tag[0]);
            endCalendar.setTimeInMillis(tag[1]);
            startCalendar.set(y, m, d);
            endCalendar.set(y, m, d);
            tag[0] = startCalendar.getTimeInMillis();
            tag[1] = endCalendar.getTimeInMillis();
            target.setTag(tag);
            target.setText(new SimpleDateFormat("d MMMM yyyy",
                    new Locale("ru")).format(startCalendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(TextView target) {
        var tag = (long[]) target.getTag();
        // The start button writes slot 0, and any other button, in practice the end button, writes
        // slot 1.
        int index = target == fromHolder[0] ? 0 : 1;
        var calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tag[index]);
        // Seconds and milliseconds are zeroed so stored times are whole minutes, for example
        // 09:30:00.000.
        new TimePickerDialog(this, (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            tag[index] = calendar.getTimeInMillis();
            target.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * A user with no "roles" array has no role.
     */
    private boolean hasRole(JSONObject user, String role) {
        var roles = user.optJSONArray("roles");
        if (roles != null) {
            for (int i = 0; i < roles.length(); i++) {
                if (role.equals(roles.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks for confirmation, then sends a POST with "delete": true to the entry's path and reloads
     * on success or shows the error.
     */
    private void delete(JSONObject item) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить запись?")
                .setMessage(item.optString("user_name") + " · " + kind(item.optString("kind")))
                .setPositiveButton("Удалить", (dialog, choice) -> io.execute(() -> {
                    try {
                        Api.call(this, "POST", "/schedule/"
                                + item.optString("id"), Api.obj("delete", true));
                        main.post(this::load);
                    } catch (Exception exception) {
                        main.post(() -> status.setText(exception.getMessage()));
                    }
                }))
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Fetches the entry's change list in the background and shows one line per change with the
     * local time, actor name and action, or "Изменений нет" when none came back.
     */
    private void history(JSONObject item) {
        io.execute(() -> {
            try {
                var changes = Api.call(this, "GET", "/schedule/"
                        + item.optString("id") + "/history", null).optJSONArray("changes");
                var text = new StringBuilder();
                if (changes != null) {
                    for (int i = 0; i < changes.length(); i++) {
                        var change = changes.optJSONObject(i);
                        text.append(new Date(change.optLong("created_at")).toLocaleString())
                                .append(" · ").append(change.optString("actor_name"))
                                .append(" · ").append(change.optString("action"))
                                .append('\n');
                    }
                }
                main.post(() -> {
                    // A screen left while the request ran gets no dialog.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("История изменений")
                            .setMessage(text.length() == 0 ? "Изменений нет" : text.toString())
                            .setPositiveButton("Закрыть", null).show();
                });
            } catch (Exception exception) {
                main.post(() -> status.setText(exception.getMessage()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown() refuses new tasks but lets ones already queued finish; their posted callbacks
        // check isFinishing or isDestroyed before touching the screen.
        io.shutdown();
        super.onDestroy();
    }
}
