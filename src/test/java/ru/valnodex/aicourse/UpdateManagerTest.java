/*
 * Runs the update flow from the screen against a separate server process, started once for the
 * class, that serves files from a temporary folder: the latest.json written by feed() and the APK
 * bytes. Each test clears the UpdateManager singleton, writes a feed, sets the package manager's
 * view of the installed app and of the downloaded archive, and marks a check as done now; it then
 * launches the screen and triggers checks through the bridge. Checks and downloads run on the
 * manager's worker, so await() polls the main looper until the expected dialog or toast appears
 * and the busy flag is clear.
 */
package ru.valnodex.aicourse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The update jobs from the screen, against the stand-in update server (stubs/UpdateServer). */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Matches the URL shape UpdatePolicy accepts; one bad feed changes only the host and must be
     * refused.
     */
    private static final String APK_URL = "https://updates.example/ai-course-1.1.0.apk";
    /**
     * Expected toast after any refused download.
     */
    private static final String FAILED = "Не удалось загрузить или проверить обновление. Файл не установлен; попробуйте позже.";
    /**
     * Two distinct signatures; only the fact that they differ matters.
     */
    private static final Signature SIGNER = new Signature(new byte[]{1, 2, 3}), OTHER = new Signature(new byte[]{4, 5, 6});

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static Process server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * 300,000 bytes filled from a Random seeded with 7, so every test gets the same APK and the
     * same SHA-256.
     */
    private final byte[] apk = new byte[300_000];
    private ActivityController<MainActivity> screen;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so a manager from an earlier test does not carry its state into
        // this one.
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null);
        new Random(7).nextBytes(apk);
        Files.write(folder.getRoot().toPath().resolve("ai-course-1.1.0.apk"), apk);
        // Version code 2, the archive bytes and their digest: a feed that should produce an offer.
        feed("2", APK_URL, "ru.valnodex.aicourse", sha256(apk));
        // The installed app and the archive share SIGNER, and the archive's version code matches
        // the feed's 2.
        devicePackages(SIGNER, SIGNER, 2);
        // A check already ran today, so opening the screen starts none.
        prefs().edit().putLong("last_check", System.currentTimeMillis()).commit();
        screen = CourseTest.launch(app);
        bridge = CourseTest.bridge(screen.get());
        // Drops activities started during launch, so later assertions see only the installer or
        // settings intent.
        shadowOf(app).clearNextStartedActivities();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs UpdateServer in its own JVM from the test classes, passing the folder to serve and
        // the trust store settings of this JVM.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", UpdateServer.class.getName(), folder.getRoot().getPath(),
                System.getProperty("javax.net.ssl.trustStore"), "changeit")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints ready, so no request is made before it listens.
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("course_updates", 0);
    }

    private void feed(String versionCode, String apkUrl, String packageName, String sha256) throws Exception {
        // Built by string concatenation so a test can put a malformed value, such as version code
        // 2.0, straight into the JSON; size is always the archive's length.
        Files.writeString(folder.getRoot().toPath().resolve("latest.json"), "{\"packageName\":\"" + packageName
                + "\",\"versionCode\":" + versionCode + ",\"versionName\":\"1.1.0\",\"apkUrl\":\"" + apkUrl
                + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha256 + "\",\"notes\":\"Новые уроки\"}");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, giving 64 characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /** The device's package manager: the installed app's signer and the downloaded archive as it reads it. */
    private void devicePackages(Signature installed, Signature archiveSigner, long archiveCode) {
        // Sets the signer of the installed app, which the archive's signer is compared against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(archiveCode);
        archive.versionName = "1.1.0";
        archive.signingInfo = signing(archiveSigner);
        File apkFile = UpdateProvider.apkFile(app);
        // The same archive info is registered for the final path and the partial-download path, so
        // the signer and version code read at either path are the ones this test chose.
        packages.setPackageArchiveInfo(apkFile.getPath(), archive);
        packages.setPackageArchiveInfo(partFile().getPath(), archive);
    }

    private File partFile() {
        // The partial download sits beside the final APK; refusal tests assert that it is gone.
        return new File(UpdateProvider.apkFile(app).getParentFile(), "course-update.part.apk");
    }

    /** Lets the main thread run until the condition holds and the update worker is free. */
    private void await(BooleanSupplier condition) throws Exception {
        AtomicBoolean busy = ReflectionHelpers.getField(UpdateManager.get(app), "busy");
        // At most 1500 rounds of 10 ms, about 15 s; each round idles the main looper so results
        // the worker posts back can run.
        for (int step = 0; step < 1500 && (busy.get() || !condition.getAsBoolean()); step++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both must hold, so a dialog seen while the worker is still finishing does not end the
        // wait early.
        assertTrue("timed out", !busy.get() && condition.getAsBoolean());
    }

    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no alert exists or it is dismissed, so assertEquals with an empty string
        // means nothing is showing.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so handlers posted by the click run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void offer() throws Exception {
        bridge.checkUpdates();
        await(() -> dialog().equals("Доступно обновление 1.1.0"));
    }

    private void download() throws Exception {
        offer();
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts the offered download with the update worker held, and returns its progress dialog. */
    private ProgressDialog downloadHeld(CountDownLatch held) throws Exception {
        offer();
        ExecutorService worker = ReflectionHelpers.getField(UpdateManager.get(app), "worker");
        // Queues a blocking task on the worker before the click, so the progress dialog can be
        // checked before the download goes ahead.
        worker.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        click(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    private void assertInstallerStarted() throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The installer intent must view the provider's URI as a package archive with a read
        // grant, and reading it back must yield the downloaded bytes.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateProvider.APK_URI, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void checkDownloadAndInstallFromTheScreen() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        ProgressDialog progress = downloadHeld(held);
        held.countDown();
        await(() -> dialog().equals("Обновление 1.1.0 загружено"));
        assertFalse(progress.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(UpdateProvider.apkFile(app).toPath()));
        // With install permission granted, the positive button goes straight to the installer.
        packages.setCanRequestPackageInstalls(true);
        click(AlertDialog.BUTTON_POSITIVE);
        assertInstallerStarted();
    }

    @Test
    public void installGoesThroughThePermissionAndTheReadyPromptComesBack() throws Exception {
        download();
        await(() -> dialog().equals("Обновление 1.1.0 загружено"));
        // Pause and resume detach and reattach the manager; the ready prompt must come back.
        screen.pause().resume();
        await(() -> dialog().equals("Обновление 1.1.0 загружено"));
        click(AlertDialog.BUTTON_POSITIVE);
        // Without install permission, the positive button leads to a second dialog whose positive
        // button opens the unknown-sources settings for this package.
        await(() -> dialog().equals("Разрешение Android"));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.valnodex.aicourse", settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        // Once permission is granted, the next resume starts the installer without another click.
        screen.pause().resume();
        assertInstallerStarted();
    }

    @Test
    public void checksNameTheInstalledVersionRefuseBadFeedsAndRunOncePerDay() throws Exception {
        // Version code 1 offers nothing: the check ends in a toast naming the installed version.
        feed("1", APK_URL, "ru.valnodex.aicourse", sha256(apk));
        bridge.checkUpdates();
        await(() -> "Установлена последняя версия 1.0.0".equals(ShadowToast.getTextOfLatestToast()));
        // Each bad feed breaks one field: a non-integer version code, an APK on another host,
        // another package name; each ends in the check-failed toast and no dialog.
        String[][] badFeeds = {
                {"2.0", APK_URL, "ru.valnodex.aicourse"},
                {"2", "https://course-updates.example/ai-course-1.1.0.apk", "ru.valnodex.aicourse"},
                {"2", APK_URL, "ru.valnodex.other"}};
        for (String[] bad : badFeeds) {
            feed(bad[0], bad[1], bad[2], sha256(apk));
            // Reset so the latest toast can only come from this check.
            ShadowToast.reset();
            bridge.checkUpdates();
            await(() -> "Не удалось проверить обновления. Проверьте интернет и повторите позже."
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", dialog());
        }

        long now = System.currentTimeMillis(), hour = 60L * 60L * 1000L;
        // A check one hour ago: resume starts none and the stamp stays as it was.
        prefs().edit().putLong("last_check", now - hour).commit();
        screen.pause().resume();
        assertEquals(now - hour, prefs().getLong("last_check", 0));
        // A check 25 hours ago: resume starts one and stores a time no earlier than now.
        prefs().edit().putLong("last_check", now - 25 * hour).commit();
        screen.pause().resume();
        assertTrue(prefs().getLong("last_check", 0) >= now);
    }

    @Test
    public void refusedOrCancelledDownloadsInstallNothing() throws Exception {
        // Each row breaks one thing: a digest of other bytes, an archive signed by OTHER, an
        // archive at version code 3 while the feed says 2.
        Object[][] refusals = {
                {sha256(new byte[1]), SIGNER, 2L},
                {sha256(apk), OTHER, 2L},
                {sha256(apk), SIGNER, 3L}};
        for (Object[] refusal : refusals) {
            feed("2", APK_URL, "ru.valnodex.aicourse", (String) refusal[0]);
            devicePackages(SIGNER, (Signature) refusal[1], (Long) refusal[2]);
            ShadowToast.reset();
            download();
            await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
            // A refused download leaves neither the partial nor the final file and starts no
            // installer.
            assertFalse(partFile().exists());
            assertFalse(UpdateProvider.apkFile(app).exists());
            assertNull(shadowOf(app).peekNextStartedActivity());
        }

        feed("2", APK_URL, "ru.valnodex.aicourse", sha256(apk));
        devicePackages(SIGNER, SIGNER, 2);
        CountDownLatch held = new CountDownLatch(1);
        // Cancels while the worker is held; after release the download reports cancellation and no
        // APK is left.
        downloadHeld(held).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        await(() -> "Загрузка отменена".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UpdateProvider.apkFile(app).exists());
    }
}
