/*
 * Implements a self-update plugin for an Android app: it reads a JSON release descriptor from one
 * fixed HTTPS origin, downloads the advertised APK into the app cache, checks it and hands it to
 * the system package installer. A call to check reports whether a newer compatible build exists
 * and whether it is already cached. A call to download streams the APK to a partial file, runs
 * verify, promotes it to update.apk and then writes update.json. A call to install rereads
 * update.json, verifies update.apk again and launches the installer, or asks for the
 * install-from-this-app permission through allowInstall. All file and network work runs on one
 * background thread, so these steps never overlap on the shared cache files.
 */
package com.obmevia.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "DigitalnetUpdates")
public class DigitalnetUpdates extends Plugin {
    /**
     * Every request path is appended to this base, and connection rechecks the resulting scheme
     * and host before opening anything.
     */
    private static final String ORIGIN = "https://updates.example/";
    /**
     * 25 MiB, i.e. 26,214,400 bytes; it caps both the size a descriptor may advertise and the
     * bytes actually streamed during download.
     */
    private static final long MAX_BYTES = 25L * 1024L * 1024L;
    /**
     * A single thread runs check, download and install one after another, so one call never reads
     * update.apk or update.json while another is rewriting them; handleOnDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The APK name depends on which of the two recognized package names is running; it doubles as
     * the download path, the required "file" value in both JSON documents and, with its suffix
     * removed, the app label reported by check.
     */
    private String filename() {
        return getContext().getPackageName().equals("com.obmevia.bodebot")
            ? "BODEBOT-Android.apk"
            : "NEVEINCA-Android.apk";
    }

    private String feed() {
        return getContext().getPackageName().equals("com.obmevia.bodebot")
            ? "release.json"
            : "neveinca-release.json";
    }

    /**
     * Holds update.partial.apk, update.apk and update.json; the mkdirs result is ignored, so a
     * missing directory only shows up later as a failed read or write.
     */
    private File folder() {
        File directory = new File(getContext().getCacheDir(), "obmevia-updates");
        directory.mkdirs();
        return directory;
    }

    /**
     * API 28 added the long version code; older releases only expose the int versionCode.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Signer data is requested with the flag that matches the API level so verify can compare
     * certificates with the downloaded archive.
     */
    private PackageInfo installed() throws Exception {
        PackageManager manager = getContext().getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        return manager.getPackageInfo(getContext().getPackageName(), flags);
    }

    /**
     * Returns only an open connection that answered 200, and the caller must disconnect it;
     * because redirects are not followed, any 3xx also ends here as an IOException.
     */
    private HttpURLConnection connection(String path) throws Exception {
        URL url = new URL(ORIGIN + path);
        if (!url.getProtocol().equals("https") || !url.getHost().equals("updates.example")) {
            throw new IOException("Destino no permitido");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are refused so downloads can only come from the fixed origin
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // The Accept type follows the path: "X-Android.apk?version=7" starts with the APK name and
        // asks for the package-archive type, while the feed path asks for JSON.
        connection.setRequestProperty(
            "Accept",
            path.startsWith(filename()) ? "application/vnd.android.package-archive" : "application/json"
        );
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("El servidor de actualizaciones no está disponible.");
        }
        return connection;
    }

    /**
     * Fetches and validates the release descriptor; only the two recognized packages may query it,
     * and a missing key makes getLong or getString throw, which callers treat like any other
     * failure.
     */
    private JSONObject latest() throws Exception {
        String expectedPackage = getContext().getPackageName();
        if (!expectedPackage.equals("com.obmevia.bodebot")
            && !expectedPackage.equals("com.obmevia.neveinca")) {
            throw new IOException("Aplicación no reconocida");
        }
        // The timestamp query makes every URL unique, and together with the no-cache header it
        // keeps an intermediate cache from serving an outdated descriptor.
        HttpURLConnection connection = connection(feed() + "?check=" + System.currentTimeMillis());
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
                // The limit is tested before each write, so a body larger than 32,768 bytes is
                // rejected as soon as the next chunk would cross it.
                if (output.size() + count > 32_768) {
                    throw new IOException("Respuesta no válida");
                }
                output.write(chunk, 0, count);
            }
            JSONObject data = new JSONObject(output.toString("UTF-8"));
            long bytes = data.getLong("bytes");
            long code = data.getLong("versionCode");
            // Accepted only when package and file match this app, sha256 is 64 lowercase hex
            // characters, bytes lies in 1024..MAX_BYTES, versionCode lies in 1..2,100,000,000 and
            // version has three dotted numbers such as "2.10.3".
            if (!expectedPackage.equals(data.getString("package"))
                || !filename().equals(data.getString("file"))
                || !data.getString("sha256").matches("[a-f0-9]{64}")
                || bytes < 1024
                || bytes > MAX_BYTES
                || code < 1
                || code > 2_100_000_000L
                || !data.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
                throw new IOException("La información de la actualización no es válida.");
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file is hashed in 64 KiB chunks and the digest is rendered as lowercase hex, the form
     * latest requires; masking with 0xff makes a byte of -1 print as "ff" instead of a
     * sign-extended value.
     */
    private String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[65536];
            int count;
            while ((count = input.read(chunk)) != -1) {
                digest.update(chunk, 0, count);
            }
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * A descriptor without minSdk counts as 24; with minSdk 26 on an API 25 device the result is
     * false.
     */
    private boolean compatible(JSONObject data) {
        return data.optInt("minSdk", 24) <= Build.VERSION.SDK_INT;
    }

    /**
     * The length test runs first and short-circuits the hash; only a file whose size and SHA-256
     * match the descriptor is parsed as an archive and then checked for package, version and
     * signer.
     */
    private void verify(File file, JSONObject latest) throws Exception {
        if (file.length() != latest.getLong("bytes") || !sha(file).equals(latest.getString("sha256"))) {
            throw new IOException("El archivo descargado está incompleto. Descárgalo de nuevo.");
        }
        PackageManager manager = getContext().getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = installed();
        // The archive must be the same package, carry exactly the advertised versionCode, be
        // strictly newer than the installed build and have a minSdkVersion the device meets.
        if (archive == null
            || !current.packageName.equals(archive.packageName)
            || code(archive) != latest.getLong("versionCode")
            || code(archive) <= code(current)
            || archive.applicationInfo == null
            || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Esta actualización no corresponde a tu aplicación o teléfono.");
        }
        Signature[] installedSigners;
        Signature[] archiveSigners;
        // From API 28 both sides must have a single signer; the installed side uses its current
        // signers while the archive side uses its certificate history, which also lists earlier
        // certificates of a rotation lineage.
        if (Build.VERSION.SDK_INT >= 28) {
            if (archive.signingInfo == null
                || current.signingInfo == null
                || archive.signingInfo.hasMultipleSigners()
                || current.signingInfo.hasMultipleSigners()) {
                throw new IOException("Firma no válida");
            }
            installedSigners = current.signingInfo.getApkContentsSigners();
            archiveSigners = archive.signingInfo.getSigningCertificateHistory();
        } else {
            // Before API 28 the plain signature arrays are compared, and a null array on either
            // side leaves matches false.
            installedSigners = current.signatures;
            archiveSigners = archive.signatures;
        }
        // The downloaded APK must share at least one signer with the installed app
        boolean matches = false;
        if (installedSigners != null && archiveSigners != null) {
            for (Signature installedSigner : installedSigners) {
                for (Signature archiveSigner : archiveSigners) {
                    if (installedSigner.equals(archiveSigner)) {
                        matches = true;
                    }
                }
            }
        }
        if (!matches) {
            throw new IOException("La firma no coincide con Ejemplo Apps. No se instalará el archivo.");
        }
    }

    /**
     * Reads the update.json written by download under the same 32 KiB cap; a missing file or a
     * package or file mismatch throws, and the remaining fields are left to verify.
     */
    private JSONObject cached() throws Exception {
        File metadata = new File(folder(), "update.json");
        try (InputStream input = new FileInputStream(metadata); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            int count;
            while ((count = input.read(chunk)) != -1) {
                if (output.size() + count > 32_768) {
                    throw new IOException();
                }
                output.write(chunk, 0, count);
            }
            JSONObject data = new JSONObject(output.toString("UTF-8"));
            if (!getContext().getPackageName().equals(data.optString("package"))
                || !filename().equals(data.optString("file"))) {
                throw new IOException();
            }
            return data;
        }
    }

    /**
     * Resolves with version data; available needs a strictly newer versionCode and a compatible
     * minSdk, and downloaded needs the cached metadata, size and freshly computed hash to match
     * the current descriptor.
     */
    @PluginMethod
    public void check(PluginCall call) {
        executor.execute(() -> {
            try {
                JSONObject latest = latest();
                PackageInfo current = installed();
                JSObject result = new JSObject()
                    .put("app", filename().replace("-Android.apk", ""))
                    .put("compatible", compatible(latest))
                    .put("installedVersion", current.versionName)
                    .put("installedCode", code(current))
                    .put("available", latest.getLong("versionCode") > code(current) && compatible(latest))
                    .put("version", latest.getString("version"))
                    .put("versionCode", latest.getLong("versionCode"))
                    .put("bytes", latest.getLong("bytes"));
                // Any failure while inspecting the cache, including a missing file, just leaves
                // downloaded false instead of rejecting the call.
                boolean downloaded = false;
                try {
                    JSONObject cachedMetadata = cached();
                    File cachedFile = new File(folder(), "update.apk");
                    downloaded = cachedMetadata.getLong("versionCode") == latest.getLong("versionCode")
                        && cachedFile.length() == latest.getLong("bytes")
                        && cachedMetadata.getString("sha256").equals(latest.getString("sha256"))
                        && sha(cachedFile).equals(latest.getString("sha256"));
                } catch (Exception ignored) {
                }
                result.put("downloaded", downloaded);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("No se pudo comprobar la actualización. Puedes seguir usando la app y volver a intentarlo.");
            }
        });
    }

    /**
     * Steps run in a fixed order: fetch the descriptor, confirm it is newer, stream into the
     * partial file, verify, replace update.apk and only then write update.json, so the metadata is
     * committed only after a verified file has been moved into place.
     */
    @PluginMethod
    public void download(PluginCall call) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            File partial = new File(folder(), "update.partial.apk");
            try {
                JSONObject latest = latest();
                if (latest.getLong("versionCode") <= code(installed()) || !compatible(latest)) {
                    throw new IOException("Tu aplicación ya está actualizada o esta versión no es compatible.");
                }
                long expected = latest.getLong("bytes");
                // The version query gives each release its own URL, so a cached response for an
                // older build is not reused.
                connection = connection(filename() + "?version=" + latest.getLong("versionCode"));
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                    byte[] chunk = new byte[65536];
                    long total = 0;
                    long lastUpdate = 0;
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // shutdownNow interrupts this thread, and the check stops a download still
                        // in progress.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Descarga detenida");
                        }
                        total += count;
                        // Receiving more bytes than advertised aborts at once; a download that
                        // ends short is caught by the length test in verify.
                        if (total > expected || total > MAX_BYTES) {
                            throw new IOException("Descarga no válida");
                        }
                        output.write(chunk, 0, count);
                        long now = System.currentTimeMillis();
                        // Progress events are limited to one every 250 ms; with 5,242,880 of
                        // 10,485,760 bytes received the percent is 50, and bytes is at least 1024,
                        // so the division is never by zero.
                        if (now - lastUpdate >= 250) {
                            notifyListeners("progress", new JSObject().put("percent", (int) (total * 100 / expected)));
                            lastUpdate = now;
                        }
                    }
                }
                verify(partial, latest);
                File installer = new File(folder(), "update.apk");
                // The old installer is removed first so the rename has a free target.
                if (installer.exists() && !installer.delete()) {
                    throw new IOException("No se pudo reemplazar la descarga anterior");
                }
                if (!partial.renameTo(installer)) {
                    throw new IOException("No se pudo guardar la actualización");
                }
                // AtomicFile writes to a separate file and commits in finishWrite, while failWrite
                // discards it, so cached never reads a half-written update.json.
                AtomicFile metadata = new AtomicFile(new File(folder(), "update.json"));
                FileOutputStream output = null;
                try {
                    output = metadata.startWrite();
                    output.write(latest.toString().getBytes(StandardCharsets.UTF_8));
                    metadata.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) {
                        metadata.failWrite(output);
                    }
                    throw error;
                }
                notifyListeners("progress", new JSObject().put("percent", 100));
                call.resolve(new JSObject().put("downloaded", true).put("version", latest.getString("version")));
            } catch (Exception error) {
                // Deleting the partial file on any failure leaves no truncated APK behind; after a
                // successful rename it no longer exists and this does nothing.
                partial.delete();
                call.reject(error.getMessage() == null ? "No se pudo descargar la actualización. Intenta de nuevo." : error.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Rechecks update.apk against update.json before handing it to the installer, because the
     * cached file may have changed or been removed since download.
     */
    @PluginMethod
    public void install(PluginCall call) {
        executor.execute(() -> {
            try {
                JSONObject latest = cached();
                File installer = new File(folder(), "update.apk");
                verify(installer, latest);
                // The file is verified before the permission check. Without permission the call
                // resolves with permissionRequired instead of rejecting, and allowInstall opens
                // the matching settings screen. Below API 26 there is no such per-app permission.
                if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    call.resolve(new JSObject().put("permissionRequired", true));
                    return;
                }
                // getUriForFile needs a FileProvider registered under this authority that exposes
                // the cache folder, or it throws and the call rejects.
                Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", installer);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the installer
                // read access to the content URI.
                intent.setClipData(ClipData.newRawUri("Actualización", apkUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // EXTRA_RETURN_RESULT makes the installer report a result code, which reaches
                // installationResult through the callback name below.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                // The activity is started on the UI thread because this code is running on the
                // executor thread.
                getActivity().runOnUiThread(() -> {
                    try {
                        startActivityForResult(call, intent, "installationResult");
                    } catch (Exception error) {
                        call.reject("Android no pudo abrir la instalación. Intenta de nuevo.");
                    }
                });
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Descarga la actualización otra vez." : error.getMessage());
            }
        });
    }

    /**
     * completed is true only for RESULT_OK; a cancelled or failed install still resolves, with
     * false, and does not reject.
     */
    @ActivityCallback
    private void installationResult(PluginCall call, ActivityResult result) {
        if (call != null) {
            call.resolve(new JSObject().put("completed", result.getResultCode() == Activity.RESULT_OK));
        }
    }

    /**
     * Opens the per-app unknown-sources settings screen and resolves as soon as the screen starts,
     * not when the permission is granted, so install has to be called again afterwards.
     */
    @PluginMethod
    public void allowInstall(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Abre Ajustes de Android y autoriza las actualizaciones para esta app.");
        }
    }

    /**
     * shutdownNow interrupts a running task, which the download loop detects, and discards tasks
     * that have not started.
     */
    @Override
    protected void handleOnDestroy() {
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
