/*
 * Backs a Capacitor plugin named AppUpdate that reports the installed version and its install
 * source, and downloads, checks and hands off an Android update package. Downloads run on one
 * shared background worker that streams the file into app-private storage and resumes from a
 * partial file with an HTTP Range request. The worker then checks the size, the SHA-256 hash, the
 * package name and the version code before renaming the file to its final name. All progress lives
 * in one SharedPreferences file, which queryDownload reads and repairs for both the plugin calls
 * and the worker. openDownload must record the request with saveDownload before startDownload
 * runs, because the worker and the status reads depend on those stored keys.
 */
package com.dortavia.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Name of the SharedPreferences file that every static helper and the worker share; the KEY_
     * constants below are its entries.
     */
    static final String PREFS_NAME = "dortavia_app_update";
    static final String KEY_DOWNLOAD_ID = "download_id";
    static final String KEY_VERSION_CODE = "version_code";
    static final String KEY_VERSION_NAME = "version_name";
    static final String KEY_DOWNLOAD_URL = "download_url";
    static final String KEY_EXPECTED_SHA256 = "expected_sha256";
    static final String KEY_EXPECTED_SIZE = "expected_size";
    static final String KEY_STARTED_AT = "started_at";
    static final String KEY_LAST_BYTES = "last_bytes";
    static final String KEY_TOTAL_BYTES = "total_bytes";
    static final String KEY_LAST_PROGRESS_AT = "last_progress_at";
    static final String KEY_STATE = "state";
    static final String KEY_ERROR = "error";
    /**
     * The only path isValidDownloadUri accepts, for both the in-app download and the browser
     * fallback.
     */
    static final String DOWNLOAD_PATH = "/api/public/downloads/android";
    static final String APK_MIME = "application/vnd.android.package-archive";
    static final String PLAY_STORE_PACKAGE = "com.android.vending";
    /**
     * Minimum gap between progress writes while streaming, so the preferences file is not
     * rewritten for every 64 KiB chunk.
     */
    private static final long PROGRESS_WRITE_INTERVAL_MS = 350L;
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * One static single-thread executor, so download tasks run one after another in submission
     * order; openDownload relies on this ordering to wait for an earlier worker.
     */
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * True from a successful compareAndSet in startDownload until that worker's finally block.
     * queryDownload uses it to tell a live download from a stalled one.
     */
    private static final AtomicBoolean DOWNLOAD_RUNNING = new AtomicBoolean(false);
    /**
     * Checked once per chunk by the streaming loop; it is set before a different request replaces
     * the current one and cleared when the next worker starts.
     */
    private static final AtomicBoolean DOWNLOAD_CANCELLED = new AtomicBoolean(false);

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            String appId = getContext().getPackageName();
            PackageInfo packageInfo = getContext()
                    .getPackageManager()
                    .getPackageInfo(appId, 0);
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;

            // This runs before the response is built, so a caller never sees a finished download
            // for a version that is already installed or older.
            cleanupInstalledDownload(getContext(), versionCode);

            String installerPackage = installerPackage(appId);
            JSObject data = new JSObject();
            data.put("appId", appId);
            data.put("versionCode", versionCode);
            data.put(
                    "versionName",
                    packageInfo.versionName == null ? "" : packageInfo.versionName
            );
            data.put("installerPackage", installerPackage);
            data.put(
                    "distribution",
                    PLAY_STORE_PACKAGE.equals(installerPackage) ? "play" : "sideload"
            );
            call.resolve(data);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("No se pudo identificar la version instalada.", error);
        }
    }

    @PluginMethod
    public void getDownloadStatus(PluginCall call) {
        call.resolve(queryDownload(getContext()).toJs());
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        DownloadRequest request;
        try {
            request = parseRequest(call);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage());
            return;
        }

        boolean forceRestart = Boolean.TRUE.equals(call.getBoolean("forceRestart"));
        DownloadSnapshot current = queryDownload(getContext());
        SharedPreferences preferences = preferences(getContext());
        // The stored snapshot holds version 0 when nothing is stored, and parseRequest rejects 0,
        // so a fresh install never counts as the same request. The hash is compared without regard
        // to case.
        boolean sameRequest = current.versionCode == request.versionCode
                && request.url.equals(preferences.getString(KEY_DOWNLOAD_URL, ""))
                && request.sha256.equalsIgnoreCase(preferences.getString(KEY_EXPECTED_SHA256, ""));
        // Stalled and failed states are not reusable, so a retry of the same request falls through
        // and starts a new worker over the kept partial file.
        boolean reuse = !forceRestart && sameRequest && current.isReusable();

        if (reuse) {
            // Only starts a worker when the snapshot still shows an active state but no worker
            // holds the running flag; otherwise it just reports the existing progress.
            if (("pending".equals(current.state)
                    || "running".equals(current.state))
                    && !DOWNLOAD_RUNNING.get()) {
                startDownload(getContext(), request);
            }
            JSObject response = current.toJs();
            response.put("started", true);
            response.put("mode", "direct");
            response.put("reused", true);
            call.resolve(response);
            return;
        }

        // A stalled or failed download of the same request keeps its partial file so it can
        // resume. Only a different version, URL or hash wipes the files and stored state first,
        // once a worker still running for the earlier request has stopped at its next chunk.
        if (!sameRequest) {
            DOWNLOAD_CANCELLED.set(true);
            try {
                // Submitting an empty task and waiting on it blocks this call until every earlier
                // task on the single-thread executor has finished. The cancel flag makes such a
                // task stop at its next chunk.
                DOWNLOAD_EXECUTOR.submit(() -> { }).get();
            } catch (Exception error) {
                call.reject("No se pudo detener la descarga anterior.", error);
                return;
            }
            // Removes the files and keys of the previously stored version, using the version code
            // that is still in preferences.
            clearDownload(getContext(), true);
        }
        // The current time is stored both as the download id and as the start time. The same value
        // is later shown to JavaScript as downloadId and startedAt.
        saveDownload(getContext(), request, System.currentTimeMillis());
        boolean started = startDownload(getContext(), request);
        JSObject response = queryDownload(getContext()).toJs();
        // started is false when a worker already holds the running flag; the response then still
        // reports started, but reused becomes true.
        response.put("started", started || DOWNLOAD_RUNNING.get());
        response.put("mode", "direct");
        response.put("reused", !started);
        call.resolve(response);
    }

    @PluginMethod
    public void openBrowserDownload(PluginCall call) {
        String rawUrl = call.getString("url", "").trim();
        Uri uri = Uri.parse(rawUrl);
        if (!isValidDownloadUri(uri)) {
            call.reject("La URL de actualizacion no es valida.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With CATEGORY_BROWSABLE, only activities that accept links opened from a browser can
        // resolve the intent, and resolveActivity returning null means no such app is available.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is needed because the activity is started from the plugin's Context rather than
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Android no encontro un navegador para abrir la descarga.");
            return;
        }

        try {
            getContext().startActivity(intent);
            JSObject response = new JSObject();
            response.put("started", true);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Android no pudo abrir la descarga alternativa.", error);
        }
    }

    @PluginMethod
    public void installDownloadedUpdate(PluginCall call) {
        DownloadSnapshot snapshot = queryDownload(getContext());
        if (!"complete".equals(snapshot.state)
                || downloadedUri(getContext()) == null) {
            call.reject("La actualizacion todavia no termino de descargarse.");
            return;
        }

        Intent intent = new Intent(getContext(), UpdateInstallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        JSObject response = new JSObject();
        response.put("started", true);
        call.resolve(response);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the current DownloadSnapshot from preferences and fixes stored states that can no
     * longer be true, writing the fix back so later reads agree.
     */
    static DownloadSnapshot queryDownload(Context context) {
        SharedPreferences preferences = preferences(context);
        long downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        long versionCode = preferences.getLong(KEY_VERSION_CODE, 0L);
        String versionName = preferences.getString(KEY_VERSION_NAME, "");
        String storedState = preferences.getString(KEY_STATE, "none");
        String storedError = preferences.getString(KEY_ERROR, "");
        long bytesDownloaded = preferences.getLong(KEY_LAST_BYTES, 0L);
        // Uses the last recorded total when there is one, then falls back to the size given with
        // the request, and then to -1 when neither is stored.
        long totalBytes = preferences.getLong(
                KEY_TOTAL_BYTES,
                preferences.getLong(KEY_EXPECTED_SIZE, -1L)
        );
        long startedAt = preferences.getLong(KEY_STARTED_AT, 0L);
        // A missing id or version means no download was ever recorded or clearDownload ran, so the
        // stored state is ignored.
        if (downloadId < 1L || versionCode < 1L) {
            return DownloadSnapshot.none();
        }

        // A finished download whose file was deleted is reported as failed, so the caller is
        // offered a new download instead of an install.
        if ("complete".equals(storedState)
                && !completedFile(context, versionCode).isFile()) {
            storedState = "failed";
            storedError = "El archivo descargado ya no esta disponible. Volve a descargarlo.";
            persistState(context, storedState, bytesDownloaded, totalBytes, storedError);
        } else if (("pending".equals(storedState) || "running".equals(storedState))
                && !DOWNLOAD_RUNNING.get()) {
            storedState = "stalled";
            storedError = "La descarga se interrumpio. Reintenta para continuar desde el ultimo avance.";
            persistState(context, storedState, bytesDownloaded, totalBytes, storedError);
        }

        return new DownloadSnapshot(
                downloadId,
                versionCode,
                versionName,
                storedState,
                bytesDownloaded,
                totalBytes,
                startedAt,
                storedError
        );
    }

    /**
     * Returns a content URI for the finished file, or null when the state is not complete or the
     * file is gone.
     */
    static Uri downloadedUri(Context context) {
        DownloadSnapshot snapshot = queryDownload(context);
        if (!"complete".equals(snapshot.state)) {
            return null;
        }
        File file = completedFile(context, snapshot.versionCode);
        if (!file.isFile()) {
            return null;
        }
        // getUriForFile throws unless a FileProvider with this exact authority is declared for the
        // package and its paths cover the files/updates directory.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );
    }

    /**
     * Validates the plugin call and throws IllegalArgumentException with a user-facing message,
     * which openDownload passes to reject.
     */
    private static DownloadRequest parseRequest(PluginCall call) {
        String rawUrl = call.getString("url", "").trim();
        Uri uri = Uri.parse(rawUrl);
        if (!isValidDownloadUri(uri)) {
            throw new IllegalArgumentException("La URL de actualizacion no es valida.");
        }

        // The version code and size are read as Integer, so values above Integer.MAX_VALUE, about
        // 2 GiB for the size, cannot be requested.
        Integer rawVersionCode = call.getInt("versionCode");
        long versionCode = rawVersionCode == null ? 0L : rawVersionCode.longValue();
        if (versionCode < 1L) {
            throw new IllegalArgumentException("La version de actualizacion no es valida.");
        }
        Integer rawSize = call.getInt("size");
        long expectedSize = rawSize == null ? 0L : rawSize.longValue();
        if (expectedSize < 1L) {
            throw new IllegalArgumentException("El tamano esperado de la actualizacion no es valido.");
        }
        // The hash is trimmed and lowercased before the check, so 64 hex digits in any case are
        // accepted and stored in lower case, and any other length is rejected.
        String sha256 = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("La firma de la actualizacion no es valida.");
        }

        return new DownloadRequest(
                rawUrl,
                call.getString("versionName", "").trim(),
                versionCode,
                expectedSize,
                sha256
        );
    }

    /**
     * Requires the https scheme and this exact path on any host. A query string passes because it
     * is not part of the path, but a trailing slash or a different path fails.
     */
    private static boolean isValidDownloadUri(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && DOWNLOAD_PATH.equals(uri.getPath());
    }

    /**
     * Returns false without doing anything when a worker is already running. Otherwise it marks
     * the state pending and queues the worker, which clears the running flag however it ends.
     */
    private static boolean startDownload(Context context, DownloadRequest request) {
        if (!DOWNLOAD_RUNNING.compareAndSet(false, true)) {
            return false;
        }
        // The flag is cleared only after this caller has won the running flag, so a cancel meant
        // for the previous worker does not stop the new one.
        DOWNLOAD_CANCELLED.set(false);
        // The application context is kept because the worker can outlive the plugin call.
        Context appContext = context.getApplicationContext();
        preferences(appContext)
                .edit()
                .putString(KEY_STATE, "pending")
                .putString(KEY_ERROR, "")
                .apply();

        DOWNLOAD_EXECUTOR.execute(() -> {
            try {
                downloadAndVerify(appContext, request);
            } catch (Exception error) {
                // Any exception becomes a failed state that keeps the partial file's current size,
                // so the status shows how far the download got and a retry can resume.
                File partial = partialFile(appContext, request.versionCode);
                persistState(
                        appContext,
                        "failed",
                        partial.isFile() ? partial.length() : 0L,
                        request.expectedSize,
                        readableError(error)
                );
            } finally {
                DOWNLOAD_RUNNING.set(false);
            }
        });
        return true;
    }

    /**
     * Runs on the executor thread. It reuses a valid finished file, resumes or restarts the
     * partial file, streams the body to disk, verifies it, renames it and records completion,
     * throwing on any failure.
     */
    private static void downloadAndVerify(Context context, DownloadRequest request)
            throws Exception {
        File directory = updateDirectory(context);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("No se pudo preparar el almacenamiento de la actualizacion.");
        }

        File completed = completedFile(context, request.versionCode);
        File partial = partialFile(context, request.versionCode);
        // A finished file from an earlier run is checked again; if it is valid no network request
        // is made, and if not it is deleted before downloading.
        if (completed.isFile()) {
            if (verifyFile(context, completed, request)) {
                markComplete(context, request, completed.length());
                return;
            }
            if (!completed.delete()) {
                throw new IOException("No se pudo reemplazar una descarga anterior invalida.");
            }
        }

        // A partial file larger than the expected size cannot be resumed. File.length returns 0
        // for a missing file, so this test also works before the first download.
        if (partial.length() > request.expectedSize && !partial.delete()) {
            throw new IOException("No se pudo reiniciar una descarga parcial invalida.");
        }
        long downloadedBytes = partial.isFile() ? partial.length() : 0L;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(request.url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", APK_MIME);
        // Identity encoding keeps the bytes on the wire equal to the file bytes, so the Range
        // offset and the size check line up.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (downloadedBytes > 0L) {
            connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
        }

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
        // 416 means the server has no bytes after the offset. It is treated as complete only when
        // the partial file already holds exactly the expected size, for example 52428800 of
        // 52428800; any other 416 falls to the error below.
        if (responseCode == 416 && downloadedBytes == request.expectedSize) {
            connection.disconnect();
            if (!verifyFile(context, partial, request)) {
                partial.delete();
                throw new IOException("La descarga parcial no coincide con la version publicada.");
            }
            promoteCompletedFile(partial, completed);
            markComplete(context, request, completed.length());
            UpdateDownloadReceiver.showReadyNotification(context, queryDownload(context));
            return;
        }
        if (responseCode != HttpURLConnection.HTTP_OK
                && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("El servidor respondio HTTP " + responseCode + ".");
        }

        // Append only when a range was asked for and the server answered 206. A 200 means the
        // server sent the whole file, so the count resets and the old partial file is deleted to
        // start over.
        boolean append = downloadedBytes > 0L
                && responseCode == HttpURLConnection.HTTP_PARTIAL;
        if (!append) {
            downloadedBytes = 0L;
        }
        if (!append && partial.exists() && !partial.delete()) {
            connection.disconnect();
            throw new IOException("No se pudo reiniciar la descarga local.");
        }

        persistState(
                context,
                "running",
                downloadedBytes,
                request.expectedSize,
                ""
        );
        long lastProgressWriteAt = 0L;
        try (
                BufferedInputStream input = new BufferedInputStream(
                        connection.getInputStream(),
                        64 * 1024
                );
                BufferedOutputStream output = new BufferedOutputStream(
                        new FileOutputStream(partial, append),
                        64 * 1024
                )
        ) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The flag is checked after each read and before writing, so a replaced download
                // stops within one chunk, and the stream is closed by the try-with-resources.
                if (DOWNLOAD_CANCELLED.get()) {
                    throw new IOException("La descarga fue reemplazada por otra.");
                }
                output.write(buffer, 0, read);
                downloadedBytes += read;
                long now = System.currentTimeMillis();
                // lastProgressWriteAt starts at 0, so the first chunk always writes progress, and
                // later writes come at least 350 ms apart.
                if (now - lastProgressWriteAt >= PROGRESS_WRITE_INTERVAL_MS) {
                    persistState(
                            context,
                            "running",
                            downloadedBytes,
                            request.expectedSize,
                            ""
                    );
                    lastProgressWriteAt = now;
                }
            }
            output.flush();
        } finally {
            connection.disconnect();
        }

        // The state stays running with a message while the hash is computed, because hashing a
        // large file can take noticeable time.
        persistState(
                context,
                "running",
                downloadedBytes,
                request.expectedSize,
                "Verificando integridad..."
        );
        // A file that fails the check is deleted, so the next attempt downloads from the start
        // instead of resuming bad bytes.
        if (!verifyFile(context, partial, request)) {
            partial.delete();
            throw new IOException(
                    "La descarga no supero la verificacion de integridad. Reintenta nuevamente."
            );
        }
        promoteCompletedFile(partial, completed);
        markComplete(context, request, completed.length());
        // The notification is built from a fresh snapshot, so it sees the complete state that
        // markComplete has just written.
        UpdateDownloadReceiver.showReadyNotification(context, queryDownload(context));
    }

    /**
     * Returns true only when the size, the SHA-256 hash, the package name in the archive and its
     * version code all match the request. The size is checked first, so a short file is rejected
     * without being hashed.
     */
    private static boolean verifyFile(Context context, File file, DownloadRequest request)
            throws Exception {
        if (!file.isFile()
                || file.length() != request.expectedSize
                || !request.sha256.equalsIgnoreCase(sha256(file))) {
            return false;
        }

        // getPackageArchiveInfo returns null for a file Android cannot parse as a package, which
        // counts as a failed check.
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(),
                0
        );
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archiveInfo.getLongVersionCode()
                : archiveInfo.versionCode;
        return archiveVersion == request.versionCode;
    }

    /**
     * Returns the SHA-256 of the file as 64 lowercase hex digits, in the same form parseRequest
     * stores.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(file),
                64 * 1024
        )) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff stops negative bytes from being sign-extended, so the byte -1
            // prints as "ff" rather than a long run of f digits.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Deletes an existing final file first and then renames the partial file. Both files are in
     * the same directory, so the rename does not copy data.
     */
    private static void promoteCompletedFile(File partial, File completed)
            throws IOException {
        if (completed.exists() && !completed.delete()) {
            throw new IOException("No se pudo reemplazar la actualizacion anterior.");
        }
        if (!partial.renameTo(completed)) {
            throw new IOException("No se pudo finalizar el archivo descargado.");
        }
    }

    /**
     * Records the complete state with the final byte count and the expected total, and clears any
     * message left over from verification.
     */
    private static void markComplete(
            Context context,
            DownloadRequest request,
            long bytesDownloaded
    ) {
        preferences(context)
                .edit()
                .putString(KEY_STATE, "complete")
                .putString(KEY_ERROR, "")
                .putLong(KEY_LAST_BYTES, bytesDownloaded)
                .putLong(KEY_TOTAL_BYTES, request.expectedSize)
                .putLong(KEY_LAST_PROGRESS_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Shared writer for state, message and progress. Negative byte counts are stored as 0 and a
     * null error as an empty message. apply writes asynchronously, so a crash can lose the latest
     * progress.
     */
    private static void persistState(
            Context context,
            String state,
            long bytesDownloaded,
            long totalBytes,
            String error
    ) {
        preferences(context)
                .edit()
                .putString(KEY_STATE, state)
                .putString(KEY_ERROR, error == null ? "" : error)
                .putLong(KEY_LAST_BYTES, Math.max(0L, bytesDownloaded))
                .putLong(KEY_TOTAL_BYTES, totalBytes)
                .putLong(KEY_LAST_PROGRESS_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * clear() wipes every key first, so no state or error from an earlier request is carried over.
     * The starting byte count comes from any partial file of this version, so a resumed download
     * shows its earlier progress at once.
     */
    private static void saveDownload(
            Context context,
            DownloadRequest request,
            long downloadId
    ) {
        long downloadedBytes = partialFile(context, request.versionCode).length();
        preferences(context)
                .edit()
                .clear()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putLong(KEY_VERSION_CODE, request.versionCode)
                .putString(KEY_VERSION_NAME, request.versionName)
                .putString(KEY_DOWNLOAD_URL, request.url)
                .putString(KEY_EXPECTED_SHA256, request.sha256)
                .putLong(KEY_EXPECTED_SIZE, request.expectedSize)
                .putLong(KEY_STARTED_AT, downloadId)
                .putLong(KEY_LAST_BYTES, downloadedBytes)
                .putLong(KEY_TOTAL_BYTES, request.expectedSize)
                .putLong(KEY_LAST_PROGRESS_AT, downloadId)
                .putString(KEY_STATE, "pending")
                .putString(KEY_ERROR, "")
                .apply();
    }

    /**
     * Deletes both files for the stored version when asked, then asks the system DownloadManager
     * to drop the stored id, ignoring any error, and finally clears all keys.
     */
    private static void clearDownload(Context context, boolean deleteFile) {
        SharedPreferences preferences = preferences(context);
        long downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        long versionCode = preferences.getLong(KEY_VERSION_CODE, 0L);
        if (deleteFile && versionCode > 0L) {
            partialFile(context, versionCode).delete();
            completedFile(context, versionCode).delete();
        }
        if (downloadId > 0L) {
            try {
                DownloadManager manager = (DownloadManager) context.getSystemService(
                        Context.DOWNLOAD_SERVICE
                );
                if (manager != null) {
                    manager.remove(downloadId);
                }
            } catch (Exception ignored) {
                // Conservamos el borrado local incluso si DownloadManager ya no tiene el registro.
            }
        }

        preferences.edit().clear().apply();
    }

    /**
     * An installed version equal to or newer than the stored one means the download is no longer
     * needed. For example, installed 42 with stored 42 clears it, while stored 43 is kept.
     */
    private static void cleanupInstalledDownload(Context context, long installedVersion) {
        SharedPreferences preferences = preferences(context);
        long downloaded = preferences.getLong(KEY_VERSION_CODE, 0L);
        if (downloaded > 0L && installedVersion >= downloaded) {
            clearDownload(context, true);
        }
    }

    /**
     * App-private internal storage, so no storage permission is needed and the files are removed
     * when the app is uninstalled.
     */
    private static File updateDirectory(Context context) {
        return new File(context.getFilesDir(), "updates");
    }

    /**
     * Partial and final names include the version code, so files of different versions never
     * overwrite each other. Only the suffix tells a partial file from a finished one.
     */
    private static File partialFile(Context context, long versionCode) {
        return new File(
                updateDirectory(context),
                "Exe Energía-" + versionCode + ".apk.part"
        );
    }

    private static File completedFile(Context context, long versionCode) {
        return new File(updateDirectory(context), "Exe Energía-" + versionCode + ".apk");
    }

    /**
     * An exception without a message gets a generic retry text, while any other message is shown
     * behind a fixed prefix.
     */
    private static String readableError(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "La descarga se interrumpio. Verifica la conexion y volve a intentarlo.";
        }
        return "No se pudo completar la descarga: " + message;
    }

    /**
     * From API 30, the app that started the install is preferred over the one that performed it.
     * Older versions use getInstallerPackageName, and any failure or null gives an empty string.
     */
    private String installerPackage(String appId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = getContext()
                        .getPackageManager()
                        .getInstallSourceInfo(appId);
                String initiating = source.getInitiatingPackageName();
                String installing = source.getInstallingPackageName();
                if (initiating != null) {
                    return initiating;
                }
                if (installing != null) {
                    return installing;
                }
                return "";
            }
            String installer = getContext().getPackageManager().getInstallerPackageName(appId);
            return installer == null ? "" : installer;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Read-only view of the stored download, built by queryDownload and sent to JavaScript through
     * toJs.
     */
    static final class DownloadSnapshot {
        final long downloadId;
        final long versionCode;
        final String versionName;
        final String state;
        final long bytesDownloaded;
        final long totalBytes;
        final long startedAt;
        final String message;

        DownloadSnapshot(
                long downloadId,
                long versionCode,
                String versionName,
                String state,
                long bytesDownloaded,
                long totalBytes,
                long startedAt,
                String message
        ) {
            this.downloadId = downloadId;
            this.versionCode = versionCode;
            // Null names, states and messages become their empty defaults and negative byte counts
            // become 0, so toJs never has to check for null.
            this.versionName = versionName == null ? "" : versionName;
            this.state = state == null ? "none" : state;
            this.bytesDownloaded = Math.max(0L, bytesDownloaded);
            this.totalBytes = totalBytes;
            this.startedAt = startedAt;
            this.message = message == null ? "" : message;
        }

        static DownloadSnapshot none() {
            return new DownloadSnapshot(-1L, 0L, "", "none", 0L, -1L, 0L, "");
        }

        /**
         * A reusable state lets openDownload answer from the existing download instead of starting
         * a new one; none, failed and stalled are not reusable.
         */
        boolean isReusable() {
            return "pending".equals(state)
                    || "running".equals(state)
                    || "paused".equals(state)
                    || "complete".equals(state);
        }

        /**
         * Keys whose values are unset, such as an id below 1, version 0, an empty name, no start
         * time or an empty message, are left out of the object.
         */
        JSObject toJs() {
            JSObject data = new JSObject();
            data.put("state", state);
            if (downloadId > 0L) {
                data.put("downloadId", Long.toString(downloadId));
            }
            if (versionCode > 0L) {
                data.put("versionCode", versionCode);
            }
            if (!versionName.isEmpty()) {
                data.put("versionName", versionName);
            }
            data.put("bytesDownloaded", bytesDownloaded);
            data.put("totalBytes", totalBytes);
            // The percent is rounded and capped at 100, and it is 0 when the total is unknown. For
            // example, 1536 of 2048 bytes gives 75.
            data.put(
                    "progress",
                    totalBytes > 0L ? Math.min(100, Math.round(bytesDownloaded * 100f / totalBytes)) : 0
            );
            if (startedAt > 0L) {
                data.put("startedAt", startedAt);
            }
            if (!message.isEmpty()) {
                data.put("message", message);
            }
            return data;
        }
    }

    /**
     * Holds the values from one plugin call after parseRequest has validated them: an https URL on
     * the download path, a version and size of at least 1 and a 64-digit lowercase hash.
     */
    private static final class DownloadRequest {
        final String url;
        final String versionName;
        final long versionCode;
        final long expectedSize;
        final String sha256;

        DownloadRequest(
                String url,
                String versionName,
                long versionCode,
                long expectedSize,
                String sha256
        ) {
            this.url = url;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.expectedSize = expectedSize;
            this.sha256 = sha256;
        }
    }
}
