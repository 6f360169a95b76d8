/*
 * Checks a JSON feed for a newer build of this app, downloads the APK into the file served by
 * UpdateProvider, checks its size, SHA-256, package name, version and signer, and then hands it to
 * the system installer. One process-wide instance is bound to the visible Activity through attach
 * and detach. attach chooses between four paths: showing the running download's progress again,
 * resuming after the install-permission settings screen, showing the ready prompt again, or
 * running a daily check. Network and file work runs on one worker thread, and the busy flag lets
 * only one of check, download and installPending run at a time. UI work is posted to the main
 * looper and runs only while a live activity is attached. SharedPreferences keeps the last check
 * time, the pending update metadata and the prompt_ready and permission_wait flags across
 * restarts.
 */
package ru.valnodex.aicourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * The single instance is created lazily by get and lives for the rest of the process.
     */
    private static UpdateManager instance;
    /**
     * Always the application context, so holding it does not keep any activity alive.
     */
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the tasks in the order they are submitted and never two at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet by check, download and installPending, and released in each
     * worker task's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set from the progress dialog; the download loop polls it on every chunk and after each
     * verification step.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * A weak reference, so an activity that was destroyed without detach can still be
     * garbage-collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Both dialog fields are only read and written on the main thread.
     */
    private ProgressDialog progress;
    private AlertDialog dialog;
    private final SharedPreferences prefs;
    private volatile boolean downloading;
    /**
     * The connection that is open right now, so cancelDownload on the UI thread can disconnect it
     * and unblock a read on the worker.
     */
    private volatile HttpsURLConnection active;
    /**
     * Last whole percentage sent to the progress bar; written by the worker and read when the
     * dialog is built.
     */
    private volatile int percent;

    private UpdateManager(Context context) {
        app = context;
        prefs = app.getSharedPreferences("course_updates", Context.MODE_PRIVATE);
    }

    public static synchronized UpdateManager get(Context context) {
        // Synchronized so concurrent first calls cannot create two instances.
        if (instance == null) instance = new UpdateManager(context.getApplicationContext());
        return instance;
    }

    public static long versionCode(PackageInfo info) {
        // Before API 28 only the int versionCode exists, and it is widened to long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public long installedCode() {
        try {
            return versionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        } catch (Exception e) {
            // Returning 0 makes any feed code compare as newer, because Info requires a positive
            // code.
            return 0L;
        }
    }

    public String installedName() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The branches are ordered: a running download wins, then a pending permission return, then an
     * unfinished ready prompt, and only then the timed check.
     */
    public void attach(Activity host) {
        activity = new WeakReference<>(host);
        if (downloading) {
            showProgress();
            return;
        }
        // The flag is cleared before acting, so the permission result is handled only once even if
        // attach runs again.
        if (prefs.getBoolean("permission_wait", false)) {
            prefs.edit().putBoolean("permission_wait", false).apply();
            if (app.getPackageManager().canRequestPackageInstalls()) installPending();
            else toast("Разрешение на установку не включено. Обновление сохранено; повторите установку через проверку обновлений.");
            return;
        }
        if (prefs.getBoolean("prompt_ready", false)) {
            showReady();
            return;
        }
        // For example, a check 20 hours ago gives now - last of 72,000,000 ms, which is below
        // 86,400,000, so no check runs.
        long last = prefs.getLong("last_check", 0L);
        long now = System.currentTimeMillis();
        // Check at most once a day; a clock moved backwards also triggers a check.
        if (now < last || now - last >= 24L * 60L * 60L * 1000L) check(false);
    }

    public void detach(Activity host) {
        // Ignores a late detach from an older activity after a newer one has attached, so the
        // newer one keeps its dialogs.
        if (activity.get() != host) return;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (progress != null) { progress.dismiss(); progress = null; }
        activity.clear();
    }

    private Activity current() {
        Activity host = activity.get();
        // Activities that are finishing or destroyed count as absent, so no dialog is attached to
        // a dead window.
        return host == null || host.isFinishing() || host.isDestroyed() ? null : host;
    }

    private void toast(String message) {
        // The activity is looked up when the post runs, and the message is dropped if none is
        // attached by then.
        main.post(() -> {
            Activity host = current();
            if (host != null) Toast.makeText(host, message, Toast.LENGTH_LONG).show();
        });
    }

    private void onUi(Runnable runnable) {
        // Every UI callback from the worker goes through here, so it is skipped when no live
        // activity exists.
        main.post(() -> { if (current() != null) runnable.run(); });
    }

    public void check(boolean manual) {
        // When busy is already taken, only a manual check tells the user; an automatic check
        // returns silently.
        if (!busy.compareAndSet(false, true)) {
            if (manual) toast(downloading ? "Обновление уже загружается" : "Проверка уже выполняется");
            return;
        }
        // The time is recorded before the fetch, so a failed automatic check also waits the full
        // day before retrying.
        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            try {
                Info info = fetch();
                // An equal code counts as up to date; only a strictly higher feed code offers an
                // update.
                if (info.code <= installedCode()) {
                    if (manual) toast("Установлена последняя версия " + installedName());
                } else onUi(() -> showAvailable(info));
            } catch (Exception e) {
                if (manual) toast("Не удалось проверить обновления. Проверьте интернет и повторите позже.");
            } finally {
                busy.set(false);
            }
        });
    }

    private HttpsURLConnection connect(String address) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so any 3xx answer fails at the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        // Identity encoding keeps the byte count and Content-Length equal to the raw file size
        // that the download compares with info.size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Stored before getResponseCode blocks, so a cancel can disconnect while the connection is
        // still being set up.
        active = connection;
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update HTTP status");
            return connection;
        } catch (Exception e) {
            connection.disconnect();
            active = null;
            throw e;
        }
    }

    private Info fetch() throws Exception {
        HttpsURLConnection connection = connect(UpdatePolicy.FEED);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // The total 30-second limit is checked only after each read returns; the 20-second
            // read timeout bounds a single stalled read.
            long deadline = SystemClock.elapsedRealtime() + 30_000L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The feed is capped at 64 KiB: a chunk that would push the buffer past 65,536
                // bytes aborts the fetch.
                if (output.size() + read > 64 * 1024 || SystemClock.elapsedRealtime() > deadline) throw new IOException("Feed size/deadline");
                output.write(buffer, 0, read);
            }
            // Info checks the metadata and throws on any invalid field, which the caller reports
            // as a failed check.
            return new Info(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    private void showAvailable(Info info) {
        Activity host = current();
        // No offer is shown while a download runs, because the progress dialog owns the screen.
        if (host == null || downloading) return;
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(host)
                .setTitle("Доступно обновление " + info.name)
                .setMessage(info.notes + "\n\nРазмер: " + String.format(Locale.forLanguageTag("ru"), "%.1f МБ", info.size / 1048576.0) + ". Прогресс обучения и настройки сохранятся. Android попросит подтвердить установку.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать", (d, which) -> download(info))
                .show();
    }

    private void showProgress() {
        Activity host = current();
        // Builds a dialog only when none exists, so attach after a rotation gets exactly one,
        // preset to the current percent.
        if (host == null || !downloading || progress != null) return;
        progress = new ProgressDialog(host);
        progress.setTitle("Обновление приложения");
        progress.setMessage("Загрузка и проверка файла…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setProgress(percent);
        // Both the cancel button and back-press cancellation lead to the same cancel path.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", (d, which) -> cancelDownload());
        progress.setOnCancelListener(d -> cancelDownload());
        progress.show();
    }

    private void cancelDownload() {
        cancelled.set(true);
        HttpsURLConnection connection = active;
        // Disconnecting makes a blocked read throw, so the worker stops without waiting for the
        // next chunk.
        if (connection != null) connection.disconnect();
    }

    private void download(Info info) {
        // A check in progress holds busy, so a download cannot start until it finishes.
        if (!busy.compareAndSet(false, true)) {
            toast("Подождите завершения текущей проверки");
            return;
        }
        // Reset here because the flag stays true after an earlier cancellation.
        cancelled.set(false);
        downloading = true;
        percent = 0;
        showProgress();
        worker.execute(() -> {
            // The partial file sits in the same directory as the target, so the later ATOMIC_MOVE
            // stays on one filesystem.
            File file = UpdateProvider.apkFile(app), temporary = new File(file.getParentFile(), "course-update.part.apk");
            try {
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException();
                Info pendingInfo = pending();
                // Reuses a file already on disk only if the saved pending metadata has the same
                // hash and code.
                if (file.isFile() && pendingInfo != null && pendingInfo.sha.equals(info.sha) && pendingInfo.code == info.code) {
                    // The same update was already downloaded; just re-verify it.
                    validateApk(file, info);
                } else {
                    HttpsURLConnection connection = connect(info.url);
                    try {
                        long declared = connection.getContentLengthLong();
                        // A server that sends no length gives -1; then only the running total
                        // enforces the size.
                        if (declared >= 0 && declared != info.size) throw new IOException("Size mismatch");
                        // The whole download gets 15 minutes, measured on the monotonic clock,
                        // which is not affected by wall-clock changes.
                        long total = 0, deadline = SystemClock.elapsedRealtime() + 15L * 60L * 1000L;
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(temporary)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (cancelled.get() || SystemClock.elapsedRealtime() > deadline) throw new IOException("Cancelled/deadline");
                                total += read;
                                // Stops as soon as the stream passes the announced size or the
                                // policy maximum, before the extra bytes are written.
                                if (total > info.size || total > UpdatePolicy.MAX_APK) throw new IOException("Size exceeded");
                                digest.update(buffer, 0, read);
                                output.write(buffer, 0, read);
                                // For example, 7,864,320 of 15,728,640 bytes gives 50; the UI is
                                // posted only when this whole number changes, at most about 101
                                // times.
                                int newPercent = (int) (total * 100L / info.size);
                                if (newPercent != percent) {
                                    percent = newPercent;
                                    // The posted lambda reads percent when it runs, so it may show
                                    // a newer value than the one that triggered it.
                                    onUi(() -> { if (progress != null) progress.setProgress(percent); });
                                }
                            }
                            // Flushes the data to storage before the file is checked and moved
                            // into place.
                            output.getFD().sync();
                        }
                        // A short stream, a hash mismatch or a late cancel all stop the temporary
                        // file from replacing the real one.
                        if (cancelled.get() || total != info.size || !hex(digest.digest()).equals(info.sha)) throw new IOException("Integrity mismatch");
                        validateApk(temporary, info);
                        if (cancelled.get()) throw new IOException("Cancelled");
                        // Drops any read grant given to an earlier installer intent for this URI
                        // before the file behind it is replaced.
                        app.revokeUriPermission(UpdateProvider.APK_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        connection.disconnect();
                        active = null;
                    }
                }
                // A cancel during the reuse path or after the move still keeps the update from
                // being marked ready.
                if (cancelled.get()) throw new IOException("Cancelled");
                // Saving the metadata and prompt_ready lets a later attach show the ready prompt
                // again, and pending() rebuilds Info from this JSON.
                prefs.edit().putString("pending", info.json.toString()).putBoolean("prompt_ready", true).apply();
                onUi(this::showReady);
            } catch (Exception e) {
                // Only the partial file is deleted; a file moved into place earlier stays where it
                // is.
                if (temporary.exists()) temporary.delete();
                toast(cancelled.get() ? "Загрузка отменена" : "Не удалось загрузить или проверить обновление. Файл не установлен; попробуйте позже.");
            } finally {
                downloading = false;
                busy.set(false);
                active = null;
                // Clears state in every outcome; the dialog is dismissed only if an activity is
                // attached when the post runs.
                onUi(() -> { if (progress != null) { progress.dismiss(); progress = null; } });
            }
        });
    }

    private Info pending() {
        // Returns null when nothing is saved, because the empty default fails to parse, and also
        // when the saved JSON fails Info's checks.
        try { return new Info(new JSONObject(prefs.getString("pending", ""))); } catch (Exception e) { return null; }
    }

    private void showReady() {
        Activity host = current();
        Info info = pending();
        if (host == null || info == null) return;
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(host)
                .setTitle("Обновление " + info.name + " загружено")
                .setMessage("Файл проверен. Установить обновление? Прогресс обучения и настройки сохранятся.")
                .setNegativeButton("Позже", (d, w) -> prefs.edit().putBoolean("prompt_ready", false).apply())
                .setPositiveButton("Установить", (d, w) -> installPending())
                .show();
    }

    private void installPending() {
        Info info = pending();
        // Returns without any message if another task holds busy.
        if (info == null || !busy.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                File file = UpdateProvider.apkFile(app);
                // The file on disk is checked again against the saved metadata before every
                // install offer.
                validateApk(file, info);
                onUi(this::offerInstaller);
            } catch (Exception e) {
                toast("Проверка файла обновления не пройдена. Выполните проверку обновлений заново.");
            } finally {
                busy.set(false);
            }
        });
    }

    private void offerInstaller() {
        Activity host = current();
        if (host == null) return;
        // Without the per-app permission to install packages, the user is first sent to the system
        // settings for this package.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(host)
                    .setTitle("Разрешение Android")
                    .setMessage("Разрешите приложению «Практика ИИ» устанавливать обновления из этого источника. После возврата Android покажет обычное подтверждение установки.")
                    .setNegativeButton("Позже", (d, w) -> prefs.edit().putBoolean("prompt_ready", false).apply())
                    .setPositiveButton("Открыть настройки", (d, w) -> {
                        try {
                            // The flag is set before leaving, so attach on return continues with
                            // installPending or explains that the permission is still off.
                            prefs.edit().putBoolean("permission_wait", true).apply();
                            host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName())));
                        } catch (Exception e) {
                            prefs.edit().putBoolean("permission_wait", false).apply();
                            toast("Настройки установки недоступны на этом устройстве");
                        }
                    })
                    .show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.APK_URI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData, so the read grant flag applies to it on the
            // receiving side.
            intent.setClipData(ClipData.newRawUri("Обновление курса", UpdateProvider.APK_URI));
            host.startActivity(intent);
            // The prompt is cleared only after the installer activity was started without an
            // exception.
            prefs.edit().putBoolean("prompt_ready", false).apply();
        } catch (Exception e) {
            toast("Системная установка недоступна. Файл обновления сохранён.");
        }
    }

    /**
     * Converts each signature to its raw bytes for comparison by UpdatePolicy; a null array stays
     * null.
     */
    private static byte[][] bytes(Signature[] signatures) {
        if (signatures == null) return null;
        byte[][] result = new byte[signatures.length][];
        for (int i = 0; i < result.length; i++) result[i] = signatures[i].toByteArray();
        return result;
    }

    private void validateApk(File file, Info info) throws Exception {
        // Cheap size check first; the hash is computed only when the length matches the metadata.
        if (!file.isFile() || file.length() != info.size) throw new IOException("APK size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(info.sha)) throw new IOException("APK hash");
        PackageManager pm = app.getPackageManager();
        // From API 28 the signing-certificate data, including rotation history, is requested;
        // older versions use the legacy signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), flags);
        if (archive == null || !UpdatePolicy.PACKAGE.equals(archive.packageName)
                || versionCode(archive) != info.code || info.code <= versionCode(installed) || !info.name.equals(archive.versionName)) {
            throw new IOException("APK identity/version");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null || installed.signingInfo == null) throw new IOException("Missing signatures");
            byte[][] current = bytes(installed.signingInfo.getApkContentsSigners());
            boolean allowed = UpdatePolicy.sameSignerSet(current, bytes(archive.signingInfo.getApkContentsSigners()));
            // A single rotated signer is accepted if the installed certificate is in the new APK's signing history.
            if (!allowed && !installed.signingInfo.hasMultipleSigners() && !archive.signingInfo.hasMultipleSigners() && current != null && current.length == 1) {
                Signature[] history = archive.signingInfo.getSigningCertificateHistory();
                if (history != null) for (Signature signature : history) if (Arrays.equals(current[0], signature.toByteArray())) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) throw new IOException("APK signer mismatch");
        } else if (!UpdatePolicy.sameSignerSet(bytes(installed.signatures), bytes(archive.signatures))) {
            throw new IOException("APK signer mismatch");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masks to 0..255 so negative bytes print as two lowercase digits, for example byte -1
        // gives "ff"; 32 digest bytes give 64 characters.
        for (byte current : bytes) value.append(String.format(Locale.US, "%02x", current & 0xff));
        return value.toString();
    }

    /**
     * Checked update metadata, built from either the feed or the saved pending JSON; the
     * constructor throws instead of creating a partial object.
     */
    private static final class Info {
        final long code, size;
        final String name, url, sha, notes;
        final JSONObject json;

        Info(JSONObject object) throws Exception {
            if (!UpdatePolicy.PACKAGE.equals(object.getString("packageName"))) throw new IOException("Package mismatch");
            Object rawCode = object.get("versionCode"); Object rawSize = object.get("size");
            // Accepts only integer JSON numbers, so values such as 12.0 or "12" are rejected.
            if (!(rawCode instanceof Integer || rawCode instanceof Long) || !(rawSize instanceof Integer || rawSize instanceof Long)) {
                throw new IOException("Invalid numeric fields");
            }
            code = ((Number) rawCode).longValue();
            size = ((Number) rawSize).longValue();
            name = object.getString("versionName");
            url = object.getString("apkUrl");
            // Lowercased so it matches hex(), which always produces lowercase digits.
            sha = object.getString("sha256").toLowerCase(Locale.US);
            notes = object.getString("notes");
            // The code must fit an int, the name must have three dot-separated parts of one to
            // four digits, and the hash must be 64 hex digits.
            if (code <= 0 || code > Integer.MAX_VALUE || size <= 0 || size > UpdatePolicy.MAX_APK
                    || !name.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || !sha.matches("[a-f0-9]{64}")
                    || notes.length() > 4000 || !UpdatePolicy.allowedApkUrl(url)) {
                throw new IOException("Invalid update metadata");
            }
            // A copy of the checked object is kept so it can be saved as pending and parsed again
            // later.
            json = new JSONObject(object.toString());
        }
    }
}
