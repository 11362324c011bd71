/*
 * Runs an in-app update from an update description passed as intent extras. The update APK is
 * produced in one of three ways: by reusing an already staged APK, by applying a delta patch, or
 * by a full download through Android's download manager. Each result is checked for SHA-256,
 * package name, version code and signing certificates before it is installed. A retained
 * DownloadSession owns the background executor and volatile state, and the activity redraws from
 * that state through renderDownload on the main thread. Installation goes either through a
 * PackageInstaller session or through the system installer activity. Install outcomes return
 * through onActivityResult or through the "update_result" preferences, which showInstallFailure
 * reads on resume and on a broadcast.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen is built entirely in code inside onCreate, so several methods check isFinishing or a
 * null status view because callbacks can arrive before the views exist or after the screen closes.
 */
public class UpdateActivity extends MayakActivity {
    /**
     * The primary button gets a new label and click listener from each state, so what it does
     * always depends on the last state that was rendered.
     */
    private TextView status; private ProgressBar progress; private TextView amount; private Button primary; private Button cancel; private Button browser; private Button manual; private TextView notesView; private Button stopDownload;
    /**
     * ready, started and cancelled are copied from DownloadSession on each render. committing is
     * true while an install session is in progress, and systemInstallerOpen is true while the
     * installer activity launched with request 701 is open. preferSystemInstaller sends
     * beginInstall to manualInstall. permissionRequested makes onResume retry after the settings
     * screen, and resumed gates the automatic install.
     */
    private String url; private String sha; private String version; private String notes; private int code; private File apk; private boolean started; private boolean ready; private boolean cancelled; private boolean committing; private boolean systemInstallerOpen; private boolean preferSystemInstaller; private boolean permissionRequested; private boolean resumed; private boolean required;
    /**
     * Taken from getLastNonConfigurationInstance after a rotation so the running download
     * survives; otherwise a new session is created.
     */
    private DownloadSession downloadSession;
    /**
     * Main-thread handler that runs the two-minute slow-install watchdog and the short delayed
     * retries; onDestroy clears all of its callbacks.
     */
    private final Handler installWatch = new Handler(Looper.getMainLooper());
    /**
     * Fires 120 seconds after an install starts, acting only if a session commit or the installer
     * activity is still pending. Its button reads the stored session_id. With no id and the
     * installer activity open, it only explains what to do. With an id, it abandons that session
     * and stops with an explanation if Android refuses. In every other case it clears the id and
     * the install flags and reopens the APK through the system installer, setting
     * preferSystemInstaller only in memory.
     */
    private final Runnable installSlow = () -> { if (!isFinishing() && (committing || systemInstallerOpen)) { status.setText("Android долго устанавливает обновление. Если установщик завис, вернитесь сюда и остановите попытку перед повтором."); amount.setText("Ожидание Android"); allowExitAfterFailure(); primary.setText("Остановить попытку и повторить"); primary.setVisibility(View.VISIBLE); primary.setOnClickListener(x -> { int stuck = getSharedPreferences("update_result", MODE_PRIVATE).getInt("session_id", -1); if (stuck < 0 && systemInstallerOpen) { details("Эту установку выполняет системный установщик Android. Отмените её кнопкой «Отмена» в его окне. Если окно зависло, перезагрузите телефон, затем повторите обновление из Маяка. Данные приложения удалять не нужно."); return; } if (stuck >= 0) { try { getPackageManager().getPackageInstaller().abandonSession(stuck); } catch (Exception e) { details("Android ещё выполняет установку. Дождитесь завершения или перезагрузите телефон, затем повторите обновление."); return; } } getSharedPreferences("update_result", MODE_PRIVATE).edit().remove("session_id").apply(); committing = false; downloadSession.installing = false; systemInstallerOpen = false; preferSystemInstaller = true; manualInstall(); }); } };
    /**
     * install_when_ready is true when the artifact is already marked ready or the download manager
     * reports completion, so the screen installs by itself once verification passes.
     */
    public static void launch(Activity context, UpdateManager.UpdateInfo update) { context.startActivity(new Intent(context, UpdateActivity.class).putExtra("url", update.url).putExtra("sha", update.sha).putExtra("version", update.version).putExtra("code", update.code).putExtra("notes", update.notes).putExtra("required", update.required).putExtra("install_when_ready", ru.selvilor.app.UpdateDownload.artifactReady(context, update) || ru.selvilor.app.UpdateDownload.state(context, update).complete())); }
    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5: for example 20 dp at density 2.625
     * gives 52.5 + 0.5, which truncates to 53.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Sets a one-dp extra line spacing plus a 1.05 multiplier on every label created through this
     * helper.
     */
    private TextView tx(String value, int size, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); if (bold) t.setTypeface(null, Typeface.BOLD); t.setLineSpacing(dp(1), 1.05f); return t; }
    /**
     * Design.prepare must run before super.onCreate. Saved flags come back from the bundle.
     * preferSystemInstaller starts true if a stored preference says so or the maker is Huawei or
     * Honor. Invalid url, sha or code ends the screen before any view exists. A height under 420
     * dp switches to tighter padding and shorter buttons. The stop button cancels the download and
     * deletes the staged APK only if it is not yet verified. An existing session is only redrawn;
     * a new one is started.
     */
    @Override public void onCreate(Bundle state) { Design.prepare(this); super.onCreate(state); Design.window(this); if (state != null) { committing = state.getBoolean("committing", false); systemInstallerOpen = state.getBoolean("systemInstallerOpen", false); permissionRequested = state.getBoolean("permissionRequested", false);} preferSystemInstaller = getSharedPreferences("update_result", MODE_PRIVATE).getBoolean("prefer_system_installer", false) || "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) || "honor".equalsIgnoreCase(android.os.Build.MANUFACTURER); Intent i=getIntent(); url=i.getStringExtra("url"); sha=i.getStringExtra("sha"); version=i.getStringExtra("version"); notes=i.getStringExtra("notes"); code=i.getIntExtra("code",0); required=i.getBooleanExtra("required",false); if(notes==null)notes=""; try { UpdateDownload.validate(url, sha, code); } catch (Exception e) { Toast.makeText(this, "Неверные данные обновления", Toast.LENGTH_LONG).show(); finish(); return; } apk = UpdateDownload.stagedApk(this, code); Object saved = getLastNonConfigurationInstance(); boolean existing = saved instanceof DownloadSession; downloadSession = existing ? (DownloadSession) saved : new DownloadSession(getApplicationContext(), apk, url, sha, code, version, notes, required); downloadSession.attach(this); boolean compact = getResources().getConfiguration().screenHeightDp < 420; getWindow().setStatusBarColor(Design.PAGE); getWindow().setNavigationBarColor(Design.PAGE); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(compact?14:20),dp(compact?6:18),dp(20),dp(compact?6:14)); root.setBackgroundColor(Color.TRANSPARENT); root.addView(Design.header(this, "Обновление Маяка", "Безопасная установка новой версии")); TextView meta=tx("Версия 0.2.3 → "+version,14,Design.MUTED,false); meta.setPadding(0,dp(compact?0:3),0,dp(compact?3:10)); root.addView(meta); ScrollView notesScroll=new ScrollView(this); notesScroll.setFillViewport(false); notesScroll.setVerticalScrollBarEnabled(false); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0,dp(2),0,dp(10)); LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(15),dp(13),dp(15),dp(15)); card.setBackground(bg(Design.SURFACE,20)); card.addView(tx("Что нового", 18, Design.INK, true)); notesView=tx(notes,14,Design.MUTED,false); notesView.setPadding(0,dp(8),0,0); card.addView(notesView); content.addView(card,new LinearLayout.LayoutParams(-1,-2)); LinearLayout warning=new LinearLayout(this); warning.setOrientation(LinearLayout.VERTICAL); warning.setPadding(dp(15),dp(12),dp(15),dp(12)); warning.setBackground(bg(0xFF3B1722,16)); warning.addView(tx("ВНИМАНИЕ: если обновление не устанавливается",15,Color.WHITE,true)); TextView instruction=tx("1. Откройте официальный сайт в обычном браузере.\n2. Скачайте новую версию «Маяк Связь» (APK).\n3. Откройте файл в «Загрузках» и установите поверх текущего приложения.\n\nНе удаляйте приложение перед обновлением, чтобы сохранить данные.",13,0xFFFFE0E4,false); instruction.setPadding(0,dp(6),0,dp(8)); warning.addView(instruction); TextView openBrowser=tx("Скачать APK через браузер  ›",14,0xFFFFC0C8,true); openBrowser.setMinHeight(dp(42)); openBrowser.setGravity(Gravity.CENTER_VERTICAL); openBrowser.setContentDescription("Открыть официальный APK во внешнем браузере"); openBrowser.setOnClickListener(x -> browserInstall()); warning.addView(openBrowser); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,-2); wp.topMargin=dp(10); content.addView(warning,wp); TextView verification=tx("Файл проверяется по SHA-256, версии пакета и сертификату подписи перед установкой.",11,Design.MUTED,false); verification.setPadding(dp(2),dp(10),dp(2),dp(8)); content.addView(verification); notesScroll.addView(content); root.addView(notesScroll,new LinearLayout.LayoutParams(-1,0,1f)); LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(14),dp(compact?6:11),dp(14),dp(compact?5:12)); panel.setBackground(bg(Design.SURFACE,20)); LinearLayout statusRow=new LinearLayout(this); statusRow.setGravity(Gravity.CENTER_VERTICAL); status=tx("Подготовка обновления…",13,Design.INK,true); status.setMaxLines(compact?2:4); statusRow.addView(status,new LinearLayout.LayoutParams(0,-2,1)); amount=tx("0%",12,0xFF75EAA2,true); amount.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); amount.setPadding(dp(8),0,0,0); statusRow.addView(amount,new LinearLayout.LayoutParams(-2,-2)); panel.addView(statusRow,new LinearLayout.LayoutParams(-1,-2)); progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgress(0); progress.setIndeterminate(false); progress.setProgressTintList(ColorStateList.valueOf(0xFF42E37F)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF123522)); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,dp(7)); pp.setMargins(0,dp(compact?4:8),0,dp(compact?4:7)); panel.addView(progress,pp); primary=new Button(this); primary.setAllCaps(false); primary.setText("Продолжить"); primary.setTextColor(Color.WHITE); primary.setBackground(bg(0xFF168A4B,16)); primary.setVisibility(View.GONE); panel.addView(primary,new LinearLayout.LayoutParams(-1,dp(compact?40:48))); manual=new Button(this); manual.setAllCaps(false); manual.setText("Открыть APK в установщике Android"); manual.setTextColor(Design.INK); manual.setVisibility(View.GONE); manual.setOnClickListener(x->manualInstall()); panel.addView(manual,new LinearLayout.LayoutParams(-1,dp(compact?40:48))); browser=new Button(this); browser.setAllCaps(false); browser.setText("Скачать APK через браузер"); browser.setTextColor(Design.INK); browser.setVisibility(View.GONE); browser.setOnClickListener(x->browserInstall()); panel.addView(browser,new LinearLayout.LayoutParams(-1,dp(compact?40:48))); cancel=new Button(this); cancel.setAllCaps(false); cancel.setText("Свернуть · загрузка в фоне"); cancel.setTextColor(Design.INK); cancel.setBackground(bg(0xFF10251A,16)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,dp(compact?40:46)); cp.setMargins(0,dp(compact?3:7),0,0); panel.addView(cancel,cp); root.addView(panel,new LinearLayout.LayoutParams(-1,-2)); ((LinearLayout.LayoutParams)panel.getLayoutParams()).setMargins(0,dp(6),0,0); cancel.setOnClickListener(x-> cancelAndReturn()); primary.setOnClickListener(x->continueInstall()); stopDownload = new Button(this); stopDownload.setAllCaps(false); stopDownload.setText("Отменить загрузку"); stopDownload.setTextColor(Design.MUTED); stopDownload.setBackground(bg(0xFF10251A,16)); panel.addView(stopDownload,new LinearLayout.LayoutParams(-1,dp(compact?40:46))); stopDownload.setOnClickListener(x->{ downloadSession.cancel(); if (apk != null && !ready) apk.delete(); cancelAndReturn(); }); setContentView(Design.brandFrame(this,root)); if (existing) renderDownload(); else startDownload(); }
    /**
     * session.start returns at once if the session is already running, ready or installing, so
     * calling this again only re-renders.
     */
    private void startDownload() { cancelled=false; primary.setVisibility(View.GONE); downloadSession.start(); renderDownload();}
    /**
     * States are checked in a fixed priority: installing, install error, download error,
     * verifying, ready, then plain progress. Each render made while installing re-arms the
     * two-minute watchdog, so it counts from the latest render.
     */
    private void renderDownload(){ if (isFinishing() || isDestroyed() || status == null) return; started=downloadSession.running; ready=downloadSession.ready; cancelled=downloadSession.cancelled; stopDownload.setVisibility(ready||downloadSession.installing?View.GONE:View.VISIBLE); if(downloadSession.installing){committing=true;progress.setIndeterminate(false);progress.setProgress(100);status.setText(downloadSession.installSubmitted?"Android устанавливает обновление…":"Передаём обновление Android…");amount.setText(downloadSession.installSubmitted?"Почти готово":"100% · "+size(apk.length()));primary.setVisibility(View.GONE);cancel.setEnabled(false);installWatch.removeCallbacks(installSlow);installWatch.postDelayed(installSlow,120000);return;}
    // The error text is captured in a local variable so the click handler keeps showing it even
    // after the session field changes.
    if(downloadSession.installError!=null){committing=false;allowExitAfterFailure();status.setText("Не удалось запустить установку. Нажмите для подробностей.");String error=downloadSession.installError;status.setOnClickListener(x->details(error));amount.setText("Ошибка");primary.setText("Повторить установку");primary.setOnClickListener(x->continueInstall());primary.setVisibility(View.VISIBLE);manual.setVisibility(View.VISIBLE);return;}
    if(downloadSession.error!=null){fail(downloadSession.error);return;}
    // While verifying, the file's full length is passed as both done and total, which fills the
    // bar before it switches to an indeterminate spinner.
    if(downloadSession.verifying){long length=apk.length();showProgress(length,length);progress.setIndeterminate(true);status.setText("Проверяем файл и подпись…");amount.setText("100% · "+size(length));return;}
    // When the installer activity is open it only shows a prompt. Otherwise nothing is offered
    // while paused or committing. autoInstallHandled lives on the retained session, so the
    // automatic install runs once even across rotations, and later renders fall through to the
    // manual install button.
    if(ready){progress.setIndeterminate(false);progress.setProgress(100);status.setText("Файл проверен · можно установить");amount.setText("100% · "+size(apk.length()));cancel.setText("Вернуться в приложение");manual.setVisibility(View.VISIBLE);browser.setVisibility(needsSystemInstaller()?View.VISIBLE:View.GONE);if(systemInstallerOpen){status.setText("Подтвердите обновление в установщике Android");primary.setVisibility(View.GONE);return;}if(!resumed||committing)return;if(getIntent().getBooleanExtra("install_when_ready",false)&&!downloadSession.autoInstallHandled){downloadSession.autoInstallHandled=true;maybeInstall();return;}primary.setText("Установить обновление");primary.setOnClickListener(x->continueInstall());primary.setVisibility(View.VISIBLE);return;}
    // Delta and fallback messages overwrite the generic text that showProgress just set.
    showProgress(downloadSession.done,downloadSession.total);if(downloadSession.deltaActive)status.setText("Скачиваем компактное обновление · BSDIFF");else if(downloadSession.fullFallback)status.setText("Компактный пакет не подошёл · скачиваем полную версию");
    // A paused download message comes last so it takes precedence over the delta or fallback text.
    if(downloadSession.paused)status.setText("Ждём сеть · загрузка продолжится автоматически");}
    /**
     * The percentage uses integer division, so 5 MiB done of 20 MiB gives 25, and it is capped at
     * 100 in case done exceeds total. When total is zero or unknown the bar is indeterminate and
     * only the byte count is shown.
     */
    private void showProgress(long done,long total){if(isFinishing())return;long d=done;long t=total;if(t>0){progress.setIndeterminate(false);int p=(int)Math.min(100,d*100/t);progress.setProgress(p);status.setText("Скачиваем обновление");amount.setText(p+"% · "+size(d)+" / "+size(t));}else{progress.setIndeterminate(true);status.setText("Скачиваем обновление");amount.setText(size(d));}}
    /**
     * Sizes under 1 MiB are shown in kilobytes, so 524288 bytes becomes 512.0 and 3145728 bytes
     * becomes 3.0 in megabytes. The decimal separator follows the default locale.
     */
    private String size(long b){return b<1048576?String.format(Locale.getDefault(),"%.1f КБ",b/1024.0):String.format(Locale.getDefault(),"%.1f МБ",b/1_048_576.0);}
    /**
     * Ignored after a user cancel so that a cancelled download does not show an error; Retry
     * starts the whole download again.
     */
    private void fail(Exception e){runOnUiThread(()->{if(isFinishing()||cancelled)return;started=false;ready=false;progress.setIndeterminate(false);allowExitAfterFailure();browser.setVisibility(View.VISIBLE);status.setText("Не удалось обновить: "+(e.getMessage()==null?"неизвестная ошибка":e.getMessage()));amount.setText("Ошибка");primary.setText("Повторить");primary.setVisibility(View.VISIBLE);primary.setOnClickListener(x->{primary.setVisibility(View.GONE);startDownload();});});}
    /**
     * Checks run in this order: file hash against the expected hex, which must be at least 32
     * characters and is compared ignoring case; package name; exact version code when the expected
     * code is positive; a version code above 116; and identical signer sets. Each failure throws
     * SecurityException, which pollOnce treats as a reason to delete the APK and cancel the
     * download.
     */
    private static void verify(Context c,File apk,String expectedSha,int expectedCode)throws Exception{String digest=digest(apk);if(expectedSha==null||expectedSha.length()<32||!digest.equalsIgnoreCase(expectedSha))throw new SecurityException("Контрольная сумма обновления не совпала");PackageManager pm=c.getPackageManager();int flags=android.os.Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES|PackageManager.GET_SIGNATURES:PackageManager.GET_SIGNATURES;PackageInfo candidate=pm.getPackageArchiveInfo(apk.getAbsolutePath(),flags);PackageInfo installed=pm.getPackageInfo(c.getPackageName(),flags);if(candidate==null||!c.getPackageName().equals(candidate.packageName))throw new SecurityException("Неверный пакет обновления");long code=android.os.Build.VERSION.SDK_INT>=28?candidate.getLongVersionCode():candidate.versionCode;if(expectedCode>0&&code!=expectedCode)throw new SecurityException("Версия APK не совпадает с манифестом обновления");if(code<=116)throw new SecurityException("APK не новее установленной версии");if(!signers(candidate).equals(signers(installed)))throw new SecurityException("Сертификат подписи обновления не совпадает");}
    /**
     * On API 28 and above the current signers are used, with the certificate history used when
     * multiple signers yield none, and legacy signatures as the last fallback. Each certificate is
     * SHA-256 hashed into a set, so order and duplicates do not affect the comparison. digest()
     * resets the MessageDigest after each call, so one instance serves the whole loop.
     */
    private static Set<String> signers(PackageInfo p)throws Exception{Signature[] signatures;if(android.os.Build.VERSION.SDK_INT>=28&&p.signingInfo!=null){signatures=p.signingInfo.getApkContentsSigners();if((signatures==null||signatures.length==0)&&p.signingInfo.hasMultipleSigners())signatures=p.signingInfo.getSigningCertificateHistory();}else signatures=p.signatures;if((signatures==null||signatures.length==0)&&p.signatures!=null)signatures=p.signatures;if(signatures==null||signatures.length==0)throw new SecurityException("APK без читаемого сертификата подписи");Set<String> result=new HashSet<>();MessageDigest msg=MessageDigest.getInstance("SHA-256");for(Signature s:signatures)result.add(hex(msg.digest(s.toByteArray())));return result;}
    /**
     * Reads the file in 32 KB chunks so large APKs are hashed without loading them whole into
     * memory.
     */
    private static String digest(File f)throws Exception{MessageDigest m=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(f)){byte[] b=new byte[32768];int n;while((n=in.read(b))!=-1)m.update(b,0,n);}return hex(m.digest());}
    /**
     * Masking with 255 stops sign extension, so byte -1 becomes "ff" and a 32-byte digest becomes
     * 64 lowercase characters.
     */
    private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
    /**
     * During a call, the install is deferred and the primary button keeps its earlier listener, so
     * pressing it later retries through continueInstall. Without the unknown-sources permission it
     * only asks, and beginInstall runs only when every check passes.
     */
    private void maybeInstall(){if(!ready||committing||cancelled)return;if(CallCoordinator.get(this).busy()||CallSessionService.current()!=null){status.setText("Идёт звонок · установка поставлена на паузу");amount.setText("Ожидание");primary.setText("Установить после звонка");primary.setVisibility(View.VISIBLE);return;}if(!getPackageManager().canRequestPackageInstalls()){status.setText("Нужно разрешение Android на установку");amount.setText("1 действие");primary.setText("Разрешить установку");primary.setVisibility(View.VISIBLE);return;}beginInstall();}
    /**
     * If the file is not ready the download restarts. If the permission is missing, it opens this
     * app's unknown-sources page, falling back to the general security settings, and marks
     * permissionRequested so onResume retries.
     */
    private void continueInstall(){if(!ready){primary.setVisibility(View.GONE);startDownload();return;}if(!getPackageManager().canRequestPackageInstalls()){permissionRequested=true;try{startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,android.net.Uri.parse("package:"+getPackageName())));}catch(Exception e){startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));}return;}maybeInstall();}
    /**
     * The install_error key is checked before showInstallFailure consumes it, so the failure
     * screen is not overwritten by a render in the same pass.
     */
    @Override protected void onResume(){super.onResume();resumed=true;boolean failed=getSharedPreferences("update_result",MODE_PRIVATE).contains("install_error");showInstallFailure();if(!failed) renderDownload();if(permissionRequested){permissionRequested=false;mainAfterPermission();}}
    /**
     * Clearing resumed stops renderDownload from starting an automatic install while the screen is
     * not in front.
     */
    @Override protected void onPause(){resumed=false;super.onPause();}
    /**
     * Hands the session to the next activity instance; onCreate takes it back through
     * getLastNonConfigurationInstance.
     */
    @Override public Object onRetainNonConfigurationInstance(){return downloadSession;}
    /**
     * Only these three UI flags go into the bundle; download state travels with the retained
     * session instead.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putBoolean("committing",committing);state.putBoolean("systemInstallerOpen",systemInstallerOpen);state.putBoolean("permissionRequested",permissionRequested);super.onSaveInstanceState(state);}
    // Download and verification state; retained across configuration changes.
    private static final class DownloadSession {
        /**
         * Holds only the application context, plus a weak reference to the screen, so a retained
         * session never keeps a destroyed activity alive. The single-thread executor runs download
         * checks, verification and beginInstall's session writes one after another, never at the
         * same time.
         */
        final Context context;final File apk;final String url;final String sha;final int code;final UpdateManager.UpdateInfo info;final ExecutorService io=Executors.newSingleThreadExecutor();final Handler main=new Handler(Looper.getMainLooper());volatile WeakReference<UpdateActivity> screen=new WeakReference<>(null);final Runnable poll=this::pollOnce;
        /**
         * Volatile because the io thread writes these flags while the main thread reads them
         * during rendering.
         */
        volatile boolean running,ready,verifying,checking,installing,installSubmitted,cancelled,paused,deltaActive,fullFallback,autoInstallHandled;
        /**
         * done and total are byte counts. error is set by download or verification failures, and
         * installError holds the text of an install failure.
         */
        volatile long done,total;volatile Exception error;volatile String installError;
        DownloadSession(Context c,File apkFile,String u,String s,int versionCode,String versionName,String n,boolean requiredUpdate){context=c.getApplicationContext();apk=apkFile;url=u;sha=s;code=versionCode;info=new UpdateManager.UpdateInfo(true,requiredUpdate,code,versionName,n,url,sha);}
        /**
         * Polling restarts only in the full-download phase; delta application and verification
         * report progress themselves.
         */
        void attach(UpdateActivity a){screen=new WeakReference<>(a);if(running&&!verifying&&!deltaActive)main.post(poll);}
        /**
         * Only the activity that is currently attached can detach itself, so an old instance's
         * onStop or onDestroy after a rotation does not cut off the new one.
         */
        void detach(UpdateActivity a){if(screen.get()==a){screen.clear();main.removeCallbacks(poll);}}
        /**
         * Runs the action later on the main thread and drops it if no live screen is attached.
         */
        void dispatch(java.util.function.Consumer<UpdateActivity> action){main.post(()->{UpdateActivity a=screen.get();if(a!=null&&!a.isDestroyed()&&!a.isFinishing())action.accept(a);});}
        void changed(){dispatch(UpdateActivity::renderDownload);}
        /**
         * Skips if not in the full-download phase or a check is already queued. It copies
         * download-manager progress and, on completion, requires the file size plus 32 MiB free in
         * the cache directory, so a 40 MiB file needs 72 MiB. The file is copied to the staged
         * path with a cancel check per chunk and an fsync, then verified. Any failure clears the
         * ready marker, and a SecurityException also deletes the APK and cancels the download.
         * Polling repeats every second while running and attached.
         */
        private void pollOnce(){main.removeCallbacks(poll);if(!running||ready||deltaActive||verifying||checking||screen.get()==null||io.isShutdown())return;checking=true;io.execute(()->{try{if(!running||ready||deltaActive||cancelled)return;UpdateDownload.State state=UpdateDownload.state(context,info);done=state.done;total=state.total;paused=state.status==android.app.DownloadManager.STATUS_PAUSED;if(state.complete()){verifying=true;changed();File source=UpdateDownload.file(context,info);long available=new StatFs(context.getCacheDir().getAbsolutePath()).getAvailableBytes();if(available<(source.length()+32L*1024*1024))throw new IOException("Недостаточно памяти для установки. Освободите ещё "+ChatMedia.human(source.length()+32L*1024*1024-available)+" или скачайте APK через браузер.");try(InputStream input=new FileInputStream(source);FileOutputStream output=new FileOutputStream(apk)){byte[] buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1){if(cancelled)throw new InterruptedIOException("Загрузка отменена");output.write(buffer,0,read);}output.getFD().sync();}verify(context,apk,sha,code);UpdateDownload.markArtifactReady(context,info);ready=true;running=false;verifying=false;changed();ReleaseNotifications.signal(context);}else if(state.status==android.app.DownloadManager.STATUS_FAILED){throw new IOException(state.reason==1006?"Недостаточно свободной памяти телефона":"Android не завершил загрузку (код "+state.reason+")");}else if(!state.active()){throw new IOException("Загрузка удалена из Диспетчера загрузок. Нажмите «Повторить».");}else changed();}catch(Exception e){UpdateDownload.clearArtifactReady(context,info);if(e instanceof SecurityException){apk.delete();UpdateDownload.cancel(context,info);}if(!cancelled)error=e;running=false;verifying=false;changed();}finally{checking=false;if(running&&screen.get()!=null)main.postDelayed(poll,1000);}});}
        /**
         * Synchronized so two quick calls cannot both start work. An existing staged APK is
         * verified first and deleted if it fails. Next a delta patch is tried, reporting progress
         * and polling the cancel flag. An applied patch that fails verification is deleted and
         * marked as fullFallback. Counters then reset to zero and the full system download begins
         * with polling.
         */
        synchronized void start(){if(running||ready||installing)return;running=true;cancelled=false;error=null;installError=null;io.execute(()->{try{if(apk.exists()){try{verifying=true;changed();verify(context,apk,sha,code);UpdateDownload.markArtifactReady(context,info);ready=true;running=false;changed();ReleaseNotifications.signal(context);return;}catch(Exception ignored){UpdateDownload.clearArtifactReady(context,info);apk.delete();}finally{verifying=false;}}if(cancelled)return;deltaActive=true;changed();boolean applied=DeltaUpdate.tryApply(context,apk,url,sha,code,(d,t)->{done=d;total=t;changed();},()->cancelled);deltaActive=false;if(cancelled){running=false;changed();return;}if(applied){verifying=true;changed();try{verify(context,apk,sha,code);UpdateDownload.markArtifactReady(context,info);ready=true;running=false;verifying=false;changed();ReleaseNotifications.signal(context);return;}catch(Exception e){apk.delete();verifying=false;fullFallback=true;changed();}}else fullFallback=true;done=0;total=0;changed();if(!cancelled){UpdateDownload.begin(context,info);main.post(poll);}}catch(Exception e){error=e;running=false;changed();}});}
        /**
         * cancel stops the system download and polling but leaves the executor alive; close shuts
         * the executor down and is called only when the activity is really destroyed.
         */
        void cancel(){cancelled=true;running=false;main.removeCallbacks(poll);UpdateDownload.cancel(context,info);} void close(){main.removeCallbacks(poll);io.shutdown();}
    }
    /**
     * Can run from onResume and from the broadcast receiver; removing the key first means the same
     * error is handled only once.
     */
    private void showInstallFailure() {
        SharedPreferences prefs = getSharedPreferences("update_result", MODE_PRIVATE);
        String error = prefs.getString("install_error", null);
        if (error == null || status == null) return;
        prefs.edit().remove("install_error").apply();
        // Clearing the install flags lets renderDownload leave the installing state and show the
        // stored error instead.
        committing = false; downloadSession.installing = false; downloadSession.installError = error;
        // On MIUI a Permission Denied error switches permanently to the installer activity and
        // opens it after 250 ms instead of showing an error.
        if (DevicePower.miui() && ready && error.contains("Permission Denied")) {
            preferSystemInstaller = true;
            getSharedPreferences("update_result", MODE_PRIVATE).edit().putBoolean("prefer_system_installer", true).apply();
            status.setText("Открываем установщик Android для этого телефона…");
            installWatch.postDelayed(() -> { if (!isFinishing()) manualInstall(); }, 250);
            return;
        }
        // Verification rejections store the system-installer preference and make the browser
        // download the main action.
        if (error.contains("INSTALL_FAILED_VERIFICATION_FAILURE") || error.contains("Install not allowed for file:///data/app/")) {
            preferSystemInstaller = true;
            getSharedPreferences("update_result", MODE_PRIVATE).edit().putBoolean("prefer_system_installer", true).apply();
            allowExitAfterFailure(); status.setText("Android отклонил установку из приложения. Откройте APK через браузер."); amount.setText("Нужна установка через браузер"); manual.setVisibility(ready ? View.VISIBLE : View.GONE); browser.setVisibility(View.VISIBLE); primary.setText("Скачать APK через браузер"); primary.setOnClickListener(x -> browserInstall()); primary.setVisibility(View.VISIBLE);
            details(error + "\n\nСкачайте файл браузером и откройте из «Загрузок». Не удаляйте Маяк и не отключайте проверку Android."); return;
        }
        // Any other error text stays reachable from the status line and is also shown at once in a
        // dialog.
        allowExitAfterFailure(); status.setText("Android не установил обновление. Полная ошибка — по нажатию."); status.setOnClickListener(x -> details(error));
        amount.setText("Ошибка"); manual.setVisibility(ready ? View.VISIBLE : View.GONE); browser.setVisibility(View.VISIBLE);
        details(error + "\n\nЕсли Android отклоняет установку, скачайте APK через браузер и откройте его из Загрузок. Удалять приложение не нужно.");
        primary.setText("Повторить установку"); primary.setOnClickListener(x -> continueInstall()); primary.setVisibility(View.VISIBLE);
    }
    /**
     * Attaches before registering so broadcasts can render into this instance. On API 33 and above
     * the receiver must declare that it is not exported.
     */
    @Override protected void onStart() { super.onStart(); if (downloadSession != null) downloadSession.attach(this); IntentFilter filter=new IntentFilter("ru.mayak.UPDATE_INSTALL_FAILED"); if(Build.VERSION.SDK_INT>=33)registerReceiver(installResult,filter,RECEIVER_NOT_EXPORTED);else registerReceiver(installResult,filter); }
    /**
     * Every received broadcast simply re-reads the stored error, so the broadcast carries no data
     * this screen relies on.
     */
    private final BroadcastReceiver installResult=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){showInstallFailure();}};
    /**
     * Unregisters in onStop to match the registration in onStart; the pairing must stay symmetric
     * or the unregister call throws.
     */
    @Override protected void onStop(){unregisterReceiver(installResult);if(downloadSession!=null)downloadSession.detach(this);super.onStop();}
    /**
     * Re-enables the exit button that beginInstall and the installing render disable; a required
     * update is snoozed by cancelAndReturn.
     */
    private void allowExitAfterFailure(){cancel.setEnabled(true);cancel.setVisibility(View.VISIBLE);cancel.setText(required?"Отложить и открыть текущую версию":"Открыть текущую версию");cancel.setOnClickListener(x->cancelAndReturn());}
    /**
     * The error text is selectable and can be copied to the clipboard so a user can pass it on.
     */
    private void details(String value){TextView t=tx(value,14,Design.INK,false);t.setTextIsSelectable(true);t.setPadding(dp(18),dp(12),dp(18),dp(12));ScrollView s=new ScrollView(this);s.addView(t);new AlertDialog.Builder(this).setTitle("Причина отказа Android").setView(s).setPositiveButton("Понятно",null).setNeutralButton("Копировать",(d,w)->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Ошибка обновления Маяка",value))).show();}
    // Opens the APK in a preinstalled system package installer, falling back to any installer that resolves.
    private void manualInstall(){if(!ready||committing||apk==null)return;downloadSession.installError=null;
        // Does nothing but show a message while a call is active, so the installer cannot
        // interrupt the call.
        if(CallCoordinator.get(this).busy()||CallSessionService.current()!=null){status.setText("Дождитесь окончания звонка");return;}
        // The file is exposed through the app's provider URI with a read grant; the URI is also
        // set as ClipData so the grant reaches the receiving activity.
        try{Uri uri=MayakFileProvider.uriFor(this,apk);Intent install=new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);install.setClipData(ClipData.newRawUri("Обновление Маяка",uri));
            // Picks the first listed package that is installed, flagged as a system app and able
            // to handle the intent. If the pinned intent does not resolve, the package is cleared
            // and any handler is allowed; if nothing resolves at all, it throws.
            String[] candidates=new String[]{"com.android.packageinstaller","com.google.android.packageinstaller","com.miui.packageinstaller","com.huawei.android.packageinstaller","com.android.permissioncontroller","com.google.android.permissioncontroller"};String chosen=null;for(String candidate:candidates){try{android.content.pm.ApplicationInfo info=getPackageManager().getApplicationInfo(candidate,0);Intent tested=new Intent(install).setPackage(candidate);if((info.flags&android.content.pm.ApplicationInfo.FLAG_SYSTEM)!=0&&tested.resolveActivity(getPackageManager())!=null){chosen=candidate;break;}}catch(PackageManager.NameNotFoundException ignored){}}if(chosen!=null)install.setPackage(chosen);if(install.resolveActivity(getPackageManager())==null){install.setPackage(null);if(install.resolveActivity(getPackageManager())==null)throw new IOException("Системный установщик недоступен. Скачайте APK через браузер.");}
            // reopen_until is set 900000 ms (15 minutes) ahead and written with commit() so it is
            // on disk before the installer takes over; request code 701 is matched in
            // onActivityResult.
            install.putExtra(Intent.EXTRA_RETURN_RESULT,true);install.putExtra(Intent.EXTRA_ORIGINATING_URI,Uri.parse(url));install.putExtra(Intent.EXTRA_REFERRER,Uri.parse("https://updates.example/link"));getSharedPreferences("update_result",MODE_PRIVATE).edit().putLong("reopen_until",System.currentTimeMillis()+900000).commit();systemInstallerOpen=true;startActivityForResult(install,701);status.setText("Подтвердите обновление в установщике Android");primary.setVisibility(View.GONE);
        }catch(Exception e){systemInstallerOpen=false;details("Не удалось открыть установщик Android\n"+e.getClass().getSimpleName()+": "+e.getMessage());}}

    /**
     * Maps the three installer result codes that have known meanings to tailored advice; any other
     * code is shown as a number.
     */
    private String installError(int code) {
        if (code == -22) return "Android/MIUI не завершил проверку APK (INSTALL_FAILED_VERIFICATION_FAILURE, -22).\n\nСкачайте APK через браузер и откройте его из Загрузок. Подтвердите проверку на телефоне. Удалять приложение и отключать защиту не нужно.";
        if (code == -115) return "Установка отменена Android или пользователем (INSTALL_FAILED_ABORTED, -115).\n\nПовторите установку и подтвердите запрос Android. Если ошибка повторяется, скачайте APK через браузер.";
        if (code == -110) return "Android/MIUI отклонил установку (INSTALL_FAILED_INTERNAL_ERROR, -110).\n\nОткройте APK в системном установщике или скачайте через браузер. Данные приложения сохраняются при обновлении поверх прежней версии.";
        return "Установщик Android вернул код: " + code + "\n\nМожно скачать APK через браузер и открыть его из Загрузок поверх установленного приложения.";
    }

    /**
     * Blocked during calls, like the other install paths.
     */
    private void browserInstall() {
        if (CallCoordinator.get(this).busy() || CallSessionService.current() != null) { status.setText("Дождитесь окончания звонка"); return; }
        // The URL must use https and share its host with a fixed reference URI. It must have no
        // user info, use the default port or 443, and have a path ending in .apk. Any mismatch, or
        // any exception, is shown in a dialog instead of opening a browser.
        try { Uri source = Uri.parse(url); Uri expectedSource = Uri.parse("https://updates.example/link"); if (!"https".equals(source.getScheme()) || !expectedSource.getHost().equalsIgnoreCase(source.getHost()) || source.getUserInfo() != null || (source.getPort() != -1 && source.getPort() != 443) || !source.getPath().endsWith(".apk")) throw new SecurityException("Неверный адрес APK"); Intent view=new Intent(Intent.ACTION_VIEW,source); view.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(view); status.setText("Откройте скачанный APK в Загрузках и подтвердите обновление. Удалять приложение не нужно."); allowExitAfterFailure(); } catch (Exception e) { details("Не удалось открыть браузер: "+e.getMessage()); }
    }
    /**
     * The 250 ms delay lets the resumed screen settle; state is re-checked because the user may
     * have cancelled in the meantime.
     */
    private void mainAfterPermission(){installWatch.postDelayed(()->{if(!ready||cancelled||isDestroyed()||isFinishing())return;maybeInstall();},250);}
    /**
     * Android 9 (API 28) and below always use the installer activity rather than a session.
     */
    private boolean needsSystemInstaller(){return preferSystemInstaller||Build.VERSION.SDK_INT<=Build.VERSION_CODES.P;}
    /**
     * Clears all install flags, then treats an installed version code at or above the expected one
     * as success and restarts through SplashActivity. Otherwise it offers the installer again and
     * the browser. A nonzero EXTRA_INSTALL_RESULT is explained through installError, and the local
     * code here is the installer's result, not the update version.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==701){systemInstallerOpen=false;committing=false;downloadSession.installing=false;try{android.content.pm.PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);long installed=Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode;if(installed>=code){startActivity(new Intent(this,SplashActivity.class));finish();return;}}catch(Exception ignored){}allowExitAfterFailure();status.setText("Обновление не установлено. Проверьте сообщение установщика Android или повторите установку.");amount.setText("Не установлено");primary.setText("Открыть установщик Android");primary.setOnClickListener(x->manualInstall());primary.setVisibility(View.VISIBLE);manual.setVisibility(View.GONE);browser.setVisibility(View.VISIBLE);if(data!=null&&data.hasExtra(Intent.EXTRA_INSTALL_RESULT)){int code=data.getIntExtra(Intent.EXTRA_INSTALL_RESULT,0);if(code!=0)details(installError(code));}}}

    /**
     * The watchdog is armed before the guards, so even an ignored call restarts the two-minute
     * countdown.
     */
    private void beginInstall(){installWatch.removeCallbacks(installSlow);installWatch.postDelayed(installSlow,120000);
        // Session work runs on the session executor after any download work. The session id is
        // stored so the watchdog can abandon it. Bytes are copied in 32 KB chunks with staging
        // progress, so 16 of 64 MiB reports 0.25, then committed with a broadcast PendingIntent
        // that is mutable on API 31 and above. On failure the session is abandoned, the id removed
        // and the error recorded. MIUI then prefers the installer activity.
        if(committing||!ready||cancelled||systemInstallerOpen)return;if(needsSystemInstaller()){manualInstall();return;}committing=true;downloadSession.installing=true;downloadSession.installSubmitted=false;downloadSession.installError=null;primary.setVisibility(View.GONE);cancel.setEnabled(false);status.setText("Передаём обновление Android…");amount.setText("100% · "+size(apk.length()));Context app=getApplicationContext();File source=apk;String origin=url;DownloadSession session=downloadSession;session.io.execute(()->{int id=-1;try{PackageInstaller installer=app.getPackageManager().getPackageInstaller();PackageInstaller.SessionParams params=new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);params.setAppPackageName(app.getPackageName());if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)params.setPackageSource(android.content.pm.PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);params.setSize(source.length());params.setOriginatingUri(Uri.parse(origin));params.setReferrerUri(Uri.parse("https://updates.example/link"));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);app.getSharedPreferences("update_result",MODE_PRIVATE).edit().remove("install_error").apply();app.getSharedPreferences("update_result",MODE_PRIVATE).edit().putLong("reopen_until",System.currentTimeMillis()+900000).commit();id=installer.createSession(params);app.getSharedPreferences("update_result",MODE_PRIVATE).edit().putInt("session_id",id).apply();try(PackageInstaller.Session install=installer.openSession(id)){try(InputStream input=new FileInputStream(source);OutputStream output=install.openWrite("base.apk",0,source.length())){byte[] buffer=new byte[32768];long total=source.length();long written=0;int read;while((read=input.read(buffer))!=-1){output.write(buffer,0,read);written+=read;install.setStagingProgress(total>0?(float)written/total:0f);}install.fsync(output);}install.commit(PendingIntent.getBroadcast(app,7007,new Intent(app,UpdateReceiver.class).setAction("ru.mayak.UPDATE_RESULT"),PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0)).getIntentSender());}session.installSubmitted=true;session.changed();}catch(Exception e){if(id>=0){try{app.getPackageManager().getPackageInstaller().abandonSession(id);}catch(Exception ignored){}}app.getSharedPreferences("update_result",MODE_PRIVATE).edit().remove("session_id").apply();session.installing=false;session.installError=e.getClass().getSimpleName()+": "+e.getMessage();session.dispatch(a->{a.committing=false;if(DevicePower.miui())a.preferSystemInstaller=true;a.renderDownload();});}});}
    /**
     * Defers the update prompt for this version code by two hours (2 × 60 × 60000 = 7200000 ms),
     * then returns to the existing main screen instead of stacking a new one.
     */
    private void cancelAndReturn(){if(required)UpdateManager.snoozeRequired(this);Api.prefs(this).edit().putLong("update_prompt_deferred_" + code, System.currentTimeMillis() + 2L * 60L * 60_000L).apply();startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();}
    /**
     * Back is ignored while a session install is committing. onDestroy closes the session only on
     * a real exit, since a rotation passes it to the next instance.
     */
    @Override public void onBackPressed(){if(committing)return;cancelAndReturn();}@Override public void onDestroy(){installWatch.removeCallbacksAndMessages(null);if(downloadSession!=null){downloadSession.detach(this);if(!isChangingConfigurations())downloadSession.close();}super.onDestroy();}
}
