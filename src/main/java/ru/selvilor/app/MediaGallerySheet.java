/*
 * Shows a bottom-sheet dialog with a three-column grid of device images from MediaStore. The user
 * can pick up to MAX of them and pass the URIs to the send callback, or switch to the openSystem
 * callback instead. show() builds the views in open(), and fetchPhotos then queries image IDs on
 * the pool and posts the list to the main thread. There the adapter binds cells and requests
 * missing thumbnails through loadThumbnail. Dismissing the dialog sets destroyed, stops the pool
 * and empties the cache, and the background tasks check that flag before they store results or
 * touch views.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/** Media choice: bounded thumbnails opened only after this sheet is shown. */
final class MediaGallerySheet {
    /**
     * Upper bound on the selection; toggle refuses the next photo past this count with a toast.
     */
    private static final int MAX = 10;
    private static final int COLUMNS = 3;
    /**
     * Budget in bytes, because sizeOf below measures entries in bytes; 12 × 1024 × 1024 =
     * 12,582,912 fits the int cast.
     */
    private static final long THUMB_CACHE_BYTES = 12L * 1024L * 1024L;

    private final Activity activity;
    private final Consumer<List<Uri>> send;
    private final Runnable openSystem;
    private final Dialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One pool serves both the photo query and every thumbnail load; shutdownNow on dismiss
     * interrupts them, and any later execute throws RejectedExecutionException, which
     * loadThumbnail catches.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final ArrayList<Uri> photos = new ArrayList<>();
    /**
     * Insertion order is kept, so the list handed to send follows the order of taps, and a URI can
     * appear only once.
     */
    private final LinkedHashSet<Uri> selected = new LinkedHashSet<>();
    /**
     * Concurrent because keys are added on the main thread while binding and removed on pool
     * threads; it keeps one load per URI in flight when cells rebind.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    private final LruCache<String, Bitmap> thumbs =
            new LruCache<String, Bitmap>((int) THUMB_CACHE_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Eviction follows memory rather than item count: a 480×480 bitmap at 4 bytes
                    // per pixel counts as 921,600, so roughly thirteen of those fit the budget.
                    return value.getByteCount();
                }
            };
    private GridView grid;
    private TextView sendButton;
    private TextView count;
    private BaseAdapter adapter;
    /**
     * Volatile because the dismiss listener writes it on the main thread while pool threads read
     * it.
     */
    private volatile boolean destroyed;

    private MediaGallerySheet(Activity activity, Consumer<List<Uri>> send, Runnable openSystem) {
        this.activity = activity;
        this.send = send;
        this.openSystem = openSystem;
        dialog = new Dialog(activity);
    }

    /**
     * Each call builds a fresh sheet with its own pool, cache and selection; nothing is shared
     * between calls.
     */
    static void show(Activity activity, Consumer<List<Uri>> send, Runnable openSystem) {
        new MediaGallerySheet(activity, send, openSystem).open();
    }

    private int dp(int value) { return Design.dp(activity, value); }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = Design.text(activity, text, size, bold);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private GradientDrawable surface(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    private void open() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        root.setBackground(Design.surface(activity, Design.SURFACE, 24));

        TextView handle = label("━", 22, Design.MUTED, true);
        handle.setGravity(Gravity.CENTER);
        root.addView(handle, new LinearLayout.LayoutParams(-1, dp(20)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBlock = new LinearLayout(activity);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.addView(label("Фото на телефоне", 18, Design.INK, true));
        // Holds the loading text until fetchPhotos replaces it with a count, an empty-gallery note
        // or an access error.
        count = label("Подготавливаем галерею…", 12, Design.MUTED, false);
        titleBlock.addView(count);
        // Zero width with weight 1 gives the title block whatever width the 44dp close button
        // leaves.
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, dp(56), 1));
        TextView close = label("×", 28, Design.MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Закрыть галерею");
        // Dismissing runs the cleanup listener installed further down.
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header);

        grid = new GridView(activity);
        grid.setNumColumns(COLUMNS);
        grid.setHorizontalSpacing(dp(3));
        grid.setVerticalSpacing(dp(3));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        grid.setPadding(0, dp(8), 0, dp(8));
        // Reads photos directly, so that list may only change on the main thread followed by
        // notifyDataSetChanged, as fetchPhotos does.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return photos.size(); }
            @Override public Object getItem(int position) { return photos.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                FrameLayout cell;
                ImageView image;
                TextView check;
                // A recycled cell is reused by child order, image at index 0 and check mark at
                // index 1, matching how new cells are built below.
                if (convert instanceof FrameLayout) {
                    cell = (FrameLayout) convert;
                    image = (ImageView) cell.getChildAt(0);
                    check = (TextView) cell.getChildAt(1);
                } else {
                    cell = new FrameLayout(activity);
                    // Square cells sized from screen width: a 1080px screen at density 3 gives
                    // (1080 − 120) / 3 = 320px per side.
                    int side = (activity.getResources().getDisplayMetrics().widthPixels
                            - dp(40)) / COLUMNS;
                    cell.setLayoutParams(new AbsListView.LayoutParams(side, side));
                    cell.setBackground(surface(Design.SURFACE_2, 6));
                    // Clips the image to the cell's 6dp rounded background.
                    cell.setClipToOutline(true);
                    image = new ImageView(activity);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
                    check = label("✓", 15, 0xffffffff, true);
                    check.setGravity(Gravity.CENTER);
                    check.setBackground(surface(0xff168a4b, 25));
                    FrameLayout.LayoutParams marker = new FrameLayout.LayoutParams(
                            dp(25), dp(25), Gravity.END | Gravity.TOP);
                    marker.setMargins(0, dp(6), dp(6), 0);
                    cell.addView(check, marker);
                }
                Uri uri = photos.get(position);
                String key = uri.toString();
                // The tag records which URI this view now shows; loadThumbnail compares against it
                // to decide where a finished bitmap belongs.
                image.setTag(key);
                Bitmap cached = thumbs.get(key);
                // On a cache miss this sets null, which clears the bitmap left from the previous
                // occupant of a recycled cell.
                image.setImageBitmap(cached);
                // Weak reference so a pending load does not hold the view alive.
                if (cached == null) loadThumbnail(uri, new WeakReference<>(image));
                check.setVisibility(selected.contains(uri)
                        ? View.VISIBLE : View.INVISIBLE);
                // Spoken description follows the selection state and uses a one-based position.
                cell.setContentDescription((selected.contains(uri)
                        ? "Убрать выбранное фото" : "Выбрать фото")
                        + ", номер " + (position + 1));
                // The listener is replaced on every bind so a recycled cell toggles the URI it
                // currently shows.
                cell.setOnClickListener(view -> toggle(uri));
                return cell;
            }
        };
        grid.setAdapter(adapter);
        // Zero height with weight 1 lets the grid fill what the header and footer leave.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        TextView allFolders = label("Все папки", 13, Design.BLUE, true);
        allFolders.setGravity(Gravity.CENTER);
        allFolders.setPadding(dp(8), 0, dp(8), 0);
        // Closes the sheet, running its cleanup, before handing over to the system picker.
        allFolders.setOnClickListener(view -> {
            dialog.dismiss();
            openSystem.run();
        });
        footer.addView(allFolders, new LinearLayout.LayoutParams(0, dp(48), 1));
        sendButton = label("Выбрать фото", 14, 0xffffffff, true);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44ffffff), surface(0xff087b4a, 14), null));
        sendButton.setOnClickListener(view -> {
            // Taps with nothing selected do nothing; updateSelection dims the button for this
            // state.
            if (selected.isEmpty()) return;
            // Copies the set into a list in selection order, so the callback receives its own list
            // rather than the live set.
            ArrayList<Uri> chosen = new ArrayList<>(selected);
            dialog.dismiss();
            send.accept(chosen);
        });
        footer.addView(sendButton, new LinearLayout.LayoutParams(dp(177), dp(46)));
        root.addView(footer);
        // Sets the button's empty-state text; the counter is left alone because photos is still
        // empty.
        updateSelection();

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent window background lets the rounded corners of the root surface show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.52f;
            window.setAttributes(params);
        }
        dialog.setOnDismissListener(dismissed -> {
            // Set first so tasks finishing during or after cleanup drop their results.
            destroyed = true;
            io.shutdownNow();
            loading.clear();
            thumbs.evictAll();
        });
        dialog.show();
        if (window != null) {
            // Full width and 78% of screen height, e.g. 2400px tall gives 1872px.
            window.setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78f));
            window.setNavigationBarColor(Design.PAGE);
        }
        // The query starts only after the dialog is shown.
        fetchPhotos();
    }

    private void updateSelection() {
        // Null checks allow calls before the views exist; the counter is rewritten only once
        // photos exist, so a loading or empty message stays in place.
        if (sendButton != null) {
            sendButton.setText(selected.isEmpty() ? "Выберите фото"
                    : "Отправить · " + selected.size());
            sendButton.setAlpha(selected.isEmpty() ? 0.56f : 1f);
            if (count != null && photos.size() > 0) {
                count.setText("Фото: " + photos.size() + " · выбрано "
                        + selected.size() + " из " + MAX);
            }
        }
    }

    private void toggle(Uri uri) {
        // Removal is always allowed; adding works only below MAX, and at the limit the toast shows
        // and nothing redraws.
        if (selected.contains(uri)) selected.remove(uri);
        else if (selected.size() < MAX) selected.add(uri);
        else {
            Toast.makeText(activity, "За один раз можно выбрать до " + MAX + " фото",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        updateSelection();
        // Rebinds visible cells so their check marks and descriptions match the new selection.
        adapter.notifyDataSetChanged();
    }

    private void fetchPhotos() {
        // Collects into a local list on the pool; photos itself is changed only in the main-thread
        // post.
        io.execute(() -> {
            ArrayList<Uri> loaded = new ArrayList<>();
            Exception problem = null;
            try {
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Only _ID is read, newest first by DATE_ADDED with _ID breaking ties; each row
                // becomes a content URI by appending its ID to the collection.
                try (Cursor cursor = activity.getContentResolver().query(collection,
                        new String[]{MediaStore.Images.Media._ID}, null, null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC, "
                                + MediaStore.Images.Media._ID + " DESC")) {
                    if (cursor != null) {
                        int id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        // Checked per row so a dismissed sheet stops a long scan early.
                        while (!destroyed && cursor.moveToNext()) {
                            loaded.add(ContentUris.withAppendedId(collection, cursor.getLong(id)));
                        }
                    }
                }
            } catch (Exception error) {
                // Any failure, such as a SecurityException without read permission, discards the
                // rows gathered so far and shows the access message.
                problem = error;
            }
            Exception finalProblem = problem;
            main.post(() -> {
                // Drops results if the sheet was dismissed or the activity is gone.
                if (destroyed || activity.isDestroyed()) return;
                if (finalProblem != null) {
                    count.setText("Нет доступа к фотографиям · откройте все папки");
                    return;
                }
                // Appends to the still-empty list; the query runs once per sheet.
                photos.addAll(loaded);
                adapter.notifyDataSetChanged();
                count.setText(photos.isEmpty() ? "В галерее пока нет фотографий"
                        : "Фото: " + photos.size() + " · выбрано 0 из " + MAX);
            });
        });
    }

    private void loadThumbnail(Uri uri, WeakReference<ImageView> reference) {
        String key = uri.toString();
        // add returns false when a load for this URI is already pending, so duplicates are
        // skipped.
        if (!loading.add(key)) return;
        try {
            io.execute(() -> {
                Bitmap bitmap = null;
                try {
                    // API 29 and up asks the resolver for a thumbnail of about 160dp square; older
                    // versions fetch the MINI_KIND thumbnail by the row ID parsed from the URI.
                    bitmap = Build.VERSION.SDK_INT >= 29
                            ? activity.getContentResolver().loadThumbnail(uri, new Size(dp(160), dp(160)), null)
                            : MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                            ContentUris.parseId(uri), MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (Exception ignored) {}
                // A failed load leaves bitmap null, so nothing is cached and a later bind retries;
                // the null is still posted to the view.
                if (bitmap != null && !destroyed) thumbs.put(key, bitmap);
                // Cleared after caching, so a rebind either finds the bitmap or may start a new
                // request.
                loading.remove(key);
                Bitmap finalBitmap = bitmap;
                main.post(() -> {
                    if (destroyed) return;
                    ImageView image = reference.get();
                    // Applied to the view that shows this photo now, which may be another
                    // recycled cell than the one that asked.
                    if (image == null || !key.equals(image.getTag())) {
                        // Searches the grid for whichever view now carries this key; null if that
                        // photo has scrolled out of view.
                        View found = grid.findViewWithTag(key);
                        image = found instanceof ImageView ? (ImageView) found : null;
                    }
                    if (image != null) image.setImageBitmap(finalBitmap);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Reached after shutdown; clearing the key keeps the in-flight set consistent.
            loading.remove(key);
        }
    }

}
