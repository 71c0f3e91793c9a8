/*
 * Drives the AppUpdate plugin through PageBridge the way the page does, against a local HTTPS
 * UpdateServer that serves target/update.apk and records the status code of each answer. Each test
 * launches a fresh MainActivity and builds requests whose size and SHA-256 come from the same
 * archive. Results are read back through getDownloadStatus, the files under the app's updates
 * directory, posted notifications and started intents. download polls the plugin's static
 * DOWNLOAD_RUNNING flag, so assertions made after it see the worker's final state. The server is
 * stopped after every test.
 */
package com.dortavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import updateserver.UpdateServer;

/** AppUpdate's calls as the page makes them, against the stub update server, and what follows them. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The archive the server serves and the tests hash; start reads it, so it must exist before
     * the suite runs.
     */
    private static final Path UPDATE = Path.of("target/update.apk");
    /**
     * The content URI the installer intent must carry: the FileProvider authority plus the
     * percent-encoded name of the finished version 2 file, the same file as updateFile("Exe
     * Energía-2.apk").
     */
    private static final Uri UPDATE_URI =
        Uri.parse("content://com.dortavia.app.fileprovider/files/updates/Exe%20Energ%C3%ADa-2.apk");

    private UpdateServer server;
    private MainActivity activity;
    private ShadowPackageManager device;
    /**
     * The archive's bytes, read once per test, so the size and digest in every request match what
     * the server sends.
     */
    private byte[] update;

    @Before
    public void start() throws Exception {
        update = Files.readAllBytes(UPDATE);
        // Port 0 is passed, and the real port is read back through port() when request URLs are
        // built; the server gets the store named by the javax.net.ssl.trustStore properties.
        server = new UpdateServer(UPDATE, 0, Path.of(System.getProperty("javax.net.ssl.trustStore")),
            System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        activity = PageBridge.launch(new Intent(Intent.ACTION_MAIN)).get();
        device = shadowOf(activity.getPackageManager());
        // Granted up front so a finished download can post its ready notification; the broadcast
        // test denies it and grants it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the whole message passed to fromNative, so callers read data on success, or success
     * and error.message on failure.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return PageBridge.call(activity, "AppUpdate", method, options);
    }

    private JSONObject request(int versionCode) throws Exception {
        StringBuilder sha256 = new StringBuilder();
        // Hex-encodes the archive's SHA-256 as two lowercase digits per byte, giving the
        // 64-character string the plugin compares against; tests that want a failed check replace
        // it.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(update)) sha256.append(String.format("%02x", value));
        // A valid request for the given version: the download path on localhost at the server's
        // live port, a versionName derived from the code (2 gives "2.0"), and the size and digest
        // of the exact bytes served.
        return new JSONObject()
            .put("url", "https://localhost:" + server.port() + UpdateServer.PATH)
            .put("versionCode", versionCode)
            .put("versionName", versionCode + ".0")
            .put("size", update.length)
            .put("sha256", sha256.toString());
    }

    /** Starts openDownload and returns the status once the worker has ended. */
    private JSONObject download(JSONObject request) throws Exception {
        // The answer comes back before the worker ends, so it describes only the start: started,
        // reused, and the state when a file was reused.
        JSONObject answer = call("openDownload", request).getJSONObject("data");
        // Reads the plugin's private static flag by reflection and polls it every 10 ms; there is
        // no timeout, so a worker that never ends hangs the test.
        AtomicBoolean running = ReflectionHelpers.getStaticField(AppUpdatePlugin.class, "DOWNLOAD_RUNNING");
        while (running.get()) Thread.sleep(10L);
        return answer;
    }

    private JSONObject status() throws Exception {
        return call("getDownloadStatus", new JSONObject()).getJSONObject("data");
    }

    private File updateFile(String name) {
        // The finished archive sits under files/updates with a version-numbered name, and a
        // partial one adds .part to that name.
        return new File(activity.getFilesDir(), "updates/" + name);
    }

    private List<Notification> notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void getInfoReportsTheInstalledAppAndItsSource() throws Exception {
        JSONObject info = call("getInfo", new JSONObject()).getJSONObject("data");
        assertEquals("com.dortavia.app", info.getString("appId"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        // With no install source set, the installer is reported as an empty string and the
        // distribution as sideload; setting com.android.vending as the source switches both.
        assertEquals("", info.getString("installerPackage"));
        assertEquals("sideload", info.getString("distribution"));

        device.setInstallSourceInfo("com.dortavia.app", "com.android.vending", "com.android.vending");
        info = call("getInfo", new JSONObject()).getJSONObject("data");
        assertEquals("com.android.vending", info.getString("installerPackage"));
        assertEquals("play", info.getString("distribution"));
    }

    @Test
    public void openDownloadVerifiesKeepsAndAnnouncesTheUpdate() throws Exception {
        JSONObject started = download(request(2));
        assertTrue(started.getBoolean("started"));
        assertFalse(started.getBoolean("reused"));
        JSONObject status = status();
        assertEquals("complete", status.getString("state"));
        assertEquals(update.length, status.getLong("bytesDownloaded"));
        assertEquals(100, status.getInt("progress"));
        assertEquals("2.0", status.getString("versionName"));
        assertTrue(updateFile("Exe Energía-2.apk").isFile());
        // A single 200 shows that the whole archive came from one full request.
        assertEquals(Arrays.asList(200), server.answered);

        // The ready notification goes on the dortavia_updates channel and, when tapped, opens
        // UpdateInstallerActivity.
        Notification ready = notifications().get(0);
        assertEquals("dortavia_updates", ready.getChannelId());
        assertEquals(R.drawable.ic_stat_copesa, ready.getSmallIcon().getResId());
        assertEquals(new ComponentName(activity, UpdateInstallerActivity.class),
            shadowOf(ready.contentIntent).getSavedIntent().getComponent());

        // A second request for the same version reuses the verified file: reused is true, the
        // state is already complete, and the server gets no further request.
        JSONObject again = download(request(2));
        assertTrue(again.getBoolean("reused"));
        assertEquals("complete", again.getString("state"));
        assertEquals(1, server.answered.size());

        // The installed app reaches the downloaded version: getInfo drops the download.
        device.getInternalMutablePackageInfo("com.dortavia.app").setLongVersionCode(2L);
        assertEquals(2, call("getInfo", new JSONObject()).getJSONObject("data").getInt("versionCode"));
        assertEquals("none", status().getString("state"));
        assertFalse(updateFile("Exe Energía-2.apk").exists());
    }

    @Test
    public void partialDownloadsResumeOrArePromoted() throws Exception {
        updateFile("").mkdirs();
        // A .part file that already holds every byte; the resumed request gets 416 back, and the
        // plugin still ends with a complete download.
        Files.write(updateFile("Exe Energía-2.apk.part").toPath(), update);
        download(request(2));
        assertEquals("complete", status().getString("state"));

        // The finished file goes missing, and a later try resumes from half of it.
        updateFile("Exe Energía-2.apk").delete();
        // Once the finished file is gone, the status reports failed instead of complete.
        assertEquals("failed", status().getString("state"));
        // Half of the archive left as a .part (a 1001-byte archive leaves 500 bytes), so the next
        // try asks only for the rest.
        Files.write(updateFile("Exe Energía-2.apk.part").toPath(), Arrays.copyOf(update, update.length / 2));
        download(request(2));
        assertEquals("complete", status().getString("state"));
        // The list spans both downloads in this test: 416 for the full .part and 206 for the half
        // one, and no 200 from restarting at zero.
        assertEquals(Arrays.asList(416, 206), server.answered);
        assertTrue(updateFile("Exe Energía-2.apk").isFile());
    }

    @Test
    public void failedVerificationAndNewRequestsRemoveTheOldFiles() throws Exception {
        // A well-formed digest that does not match the archive, so the request passes validation
        // and fails only after the bytes have been downloaded and hashed.
        JSONObject tampered = request(2).put("sha256", "0".repeat(64));
        download(tampered);
        JSONObject status = status();
        assertEquals("failed", status.getString("state"));
        assertEquals("No se pudo completar la descarga: La descarga no supero la verificacion de integridad. "
            + "Reintenta nuevamente.", status.getString("message"));
        // A part that failed verification is not kept.
        assertFalse(updateFile("Exe Energía-2.apk.part").exists());

        // This request succeeds and leaves version 2's finished file in place for the next step.
        download(request(2));
        // The archive holds version 2, so a request for version 3 fails too, after wiping version 2.
        download(request(3));
        assertFalse(updateFile("Exe Energía-2.apk").exists());
        assertEquals("failed", status().getString("state"));
        // The status reports the newest request, version 3, even though that request failed.
        assertEquals(3, status().getInt("versionCode"));
    }

    @Test
    public void aNewRequestReplacesAWorkerThatIsStillRunning() throws Exception {
        // The worker thread is busy for a moment, so the first request's worker is still to run.
        ExecutorService worker = ReflectionHelpers.getStaticField(AppUpdatePlugin.class, "DOWNLOAD_EXECUTOR");
        // Queues a half-second sleep on the plugin's own executor, which holds back the worker of
        // the next openDownload.
        worker.submit(() -> { Thread.sleep(500L); return null; });
        // The answer is ignored; this request's digest would fail verification if its worker ran.
        call("openDownload", request(2).put("sha256", "0".repeat(64)));
        JSONObject started = download(request(2));
        // reused is false because the replaced request never produced a verified file.
        assertFalse(started.getBoolean("reused"));
        assertEquals("complete", status().getString("state"));
        assertTrue(updateFile("Exe Energía-2.apk").isFile());
    }

    @Test
    public void invalidRequestsAreRejected() throws Exception {
        // Each row gives a field, a bad value and the expected message: a plain http URL, a path
        // other than the Android download, version 0, size 0 and a digest that is too short.
        String[][] cases = {
            {"url", "http://localhost/api/public/downloads/android", "La URL de actualizacion no es valida."},
            {"url", "https://localhost/api/public/downloads/ios", "La URL de actualizacion no es valida."},
            {"versionCode", "0", "La version de actualizacion no es valida."},
            {"size", "0", "El tamano esperado de la actualizacion no es valido."},
            {"sha256", "abc", "La firma de la actualizacion no es valida."},
        };
        for (String[] invalid : cases) {
            JSONObject options = request(2);
            // url and sha256 are put as strings and versionCode and size as integers, so each case
            // keeps the type a real request sends.
            if (invalid[0].equals("url") || invalid[0].equals("sha256")) options.put(invalid[0], invalid[1]);
            else options.put(invalid[0], Integer.parseInt(invalid[1]));
            JSONObject answer = call("openDownload", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals(invalid[2], answer.getJSONObject("error").getString("message"));
        }
        assertEquals("none", status().getString("state"));
        // Rejected requests never reach the server and leave the stored status unchanged.
        assertTrue(server.answered.isEmpty());
    }

    @Test
    public void statusReportsAStalledDownloadWithNoWorker() throws Exception {
        // A download that was running when its process died.
        AppUpdatePlugin.preferences(activity).edit()
            .putLong(AppUpdatePlugin.KEY_DOWNLOAD_ID, 5L)
            .putLong(AppUpdatePlugin.KEY_VERSION_CODE, 2L)
            .putLong(AppUpdatePlugin.KEY_LAST_BYTES, 250L)
            .putLong(AppUpdatePlugin.KEY_TOTAL_BYTES, 1000L)
            .putString(AppUpdatePlugin.KEY_STATE, "running")
            .commit();
        JSONObject status = status();
        assertEquals("stalled", status.getString("state"));
        // Progress comes from the stored byte counts: 250 of 1000 bytes gives 25.
        assertEquals(25, status.getInt("progress"));
        assertEquals("La descarga se interrumpio. Reintenta para continuar desde el ultimo avance.",
            status.getString("message"));
    }

    @Test
    public void openBrowserDownloadHandsAValidLinkToABrowser() throws Exception {
        // A link to the Android download path on localhost with a query string, which the plugin
        // accepts.
        JSONObject link = new JSONObject().put("url", "https://localhost" + UpdateServer.PATH + "?v=2");
        // Before any browser is registered, nothing resolves the view intent, so the call fails
        // with this message.
        assertEquals("Android no encontro un navegador para abrir la descarga.",
            call("openBrowserDownload", link).getJSONObject("error").getString("message"));

        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        // The filter matches what a browser declares for https links: VIEW with the DEFAULT and
        // BROWSABLE categories.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        device.addActivityIfNotPresent(browser);
        device.addIntentFilterForActivity(browser, links);
        assertTrue(call("openBrowserDownload", link).getJSONObject("data").getBoolean("started"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link.getString("url")), view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Any path other than the download path is refused, even on the same host.
        assertEquals("La URL de actualizacion no es valida.", call("openBrowserDownload",
            new JSONObject().put("url", "https://localhost/otra")).getJSONObject("error").getString("message"));
    }

    @Test
    public void installDownloadedUpdateWaitsForACompleteDownload() throws Exception {
        // Installing is refused until a download has completed.
        assertEquals("La actualizacion todavia no termino de descargarse.",
            call("installDownloadedUpdate", new JSONObject()).getJSONObject("error").getString("message"));
        download(request(2));
        assertTrue(call("installDownloadedUpdate", new JSONObject()).getJSONObject("data").getBoolean("started"));
        assertEquals(new ComponentName(activity, UpdateInstallerActivity.class),
            shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void installerHandsTheUpdateToTheSystemInstaller() throws Exception {
        download(request(2));
        // With unknown sources already allowed, the installer activity starts the system installer
        // at once and then finishes.
        device.setCanRequestPackageInstalls(true);
        UpdateInstallerActivity installer = Robolectric.setupActivity(UpdateInstallerActivity.class);
        Intent install = shadowOf(installer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UPDATE_URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer app must be able to read the FileProvider URI, so the read-grant flag has
        // to be set.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(installer.isFinishing());
    }

    @Test
    public void installerAsksForTheUnknownSourcesPermissionFirst() throws Exception {
        download(request(2));
        // Without the permission, the installer first sends the user to this app's unknown-sources
        // settings and stays open.
        device.setCanRequestPackageInstalls(false);
        ActivityController<UpdateInstallerActivity> denied = Robolectric.buildActivity(UpdateInstallerActivity.class).setup();
        Intent settings = shadowOf(denied.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.dortavia.app"), settings.getData());
        assertFalse(denied.get().isFinishing());
        // Coming back from settings still without the permission shows a toast and closes the
        // installer.
        denied.pause().resume();
        assertEquals("Habilitá la instalación de Exe Energía para continuar.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.get().isFinishing());

        ActivityController<UpdateInstallerActivity> granted = Robolectric.buildActivity(UpdateInstallerActivity.class).setup();
        // Discards the settings intent so that the next started activity is the install.
        shadowOf(granted.get()).getNextStartedActivity();
        device.setCanRequestPackageInstalls(true);
        // Once the permission is given while in settings, resuming hands the update to the
        // installer.
        granted.pause().resume();
        assertEquals(UPDATE_URI, shadowOf(granted.get()).getNextStartedActivity().getData());
    }

    @Test
    public void downloadCompleteBroadcastPostsTheReadyNotificationForTheTrackedDownload() throws Exception {
        download(request(2));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Clears the notification the download itself posted, so only the ones caused by
        // broadcasts are counted.
        manager.cancelAll();
        // The status reports the DownloadManager id as a string.
        long tracked = Long.parseLong(status().getString("downloadId"));

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, tracked + 1));
        // Runs the main looper so the registered receiver handles the broadcast before the
        // assertion.
        PageBridge.idle();
        assertTrue(notifications().isEmpty());

        // With notifications denied, even the tracked id posts nothing.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, tracked));
        PageBridge.idle();
        assertTrue(notifications().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, tracked));
        PageBridge.idle();
        assertEquals("dortavia_updates", notifications().get(0).getChannelId());
    }
}
