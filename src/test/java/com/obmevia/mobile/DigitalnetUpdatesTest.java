/*
 * Tests the updates plugin against a local HTTPS server that serves a folder holding release.json
 * and the APK it names. The server runs as a separate process for the whole class. Each test
 * publishes a feed before the app starts, then calls check, download, install or allowInstall over
 * the bridge. Checks also cover the files left in the app's cache folder. Refusals are driven by
 * editing the published feed or swapping the served APK.
 */
package com.obmevia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.obmevia.bodebot.Phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DigitalnetUpdatesTest {
    private static final String UPDATES = "DigitalnetUpdates";
    private static Path served;
    private static Process server;
    private Phone phone;
    private File folder;

    @BeforeClass
    public static void serve() throws Exception {
        served = Files.createTempDirectory("updates").toRealPath();
        server = new ProcessBuilder("java", "stubs/updates/UpdateServer.java", served.toString(),
            "target/updates/server.p12").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // It prints a line once it serves.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Serves the APK made by stubs/release.sh under that name and returns a feed that matches it. */
    private static JSONObject release(String apk) throws Exception {
        byte[] bytes = Files.readAllBytes(Path.of("target/updates", apk));
        Files.write(served.resolve("BODEBOT-Android.apk"), bytes);
        return new JSONObject().put("package", "com.obmevia.bodebot").put("file", "BODEBOT-Android.apk")
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("bytes", bytes.length).put("versionCode", 2).put("version", "1.0.1");
    }

    private static void publish(JSONObject feed) throws Exception {
        Files.writeString(served.resolve("release.json"), feed.toString());
    }

    @Before
    public void start() throws Exception {
        publish(release("release.apk"));
        phone = Phone.start();
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obmevia-updates");
    }

    @Test
    public void checkAndDownloadTheServedRelease() throws Exception {
        JSONObject check = phone.call(UPDATES, "check", "{}").getJSONObject("data");
        assertTrue(check.getBoolean("available"));
        assertEquals("1.0.1", check.getString("version"));
        assertEquals(2, check.getLong("versionCode"));
        assertEquals(Files.size(served.resolve("BODEBOT-Android.apk")), check.getLong("bytes"));
        assertFalse(check.getBoolean("downloaded"));

        String progress = phone.send(UPDATES, "addListener", "{\"eventName\":\"progress\"}");
        JSONObject download = phone.call(UPDATES, "download", "{}");
        assertTrue(download.getJSONObject("data").getBoolean("downloaded"));
        assertEquals(100, Phone.events(progress).get(Phone.events(progress).size() - 1).getInt("percent"));
        assertTrue(new File(folder, "update.apk").isFile());
        assertTrue(new File(folder, "update.json").isFile());
        // A second check reports the stored download as present.
        assertTrue(phone.call(UPDATES, "check", "{}").getJSONObject("data").getBoolean("downloaded"));
    }

    @Test
    public void downloadRefusesAFileThatFailsVerificationOrAFeedThatBreaksARule() throws Exception {
        publish(release("release.apk").put("sha256", "0".repeat(64)));
        assertEquals("El archivo descargado está incompleto. Descárgalo de nuevo.",
            phone.call(UPDATES, "download", "{}").getJSONObject("error").getString("message"));
        publish(release("other.apk"));
        assertEquals("La firma no coincide con Ejemplo Apps. No se instalará el archivo.",
            phone.call(UPDATES, "download", "{}").getJSONObject("error").getString("message"));
        assertFalse(new File(folder, "update.apk").exists());
        publish(release("release.apk").put("package", "com.example.other"));
        assertFalse(phone.call(UPDATES, "download", "{}").getBoolean("success"));
        publish(release("release.apk").put("version", "1.0"));
        assertFalse(phone.call(UPDATES, "check", "{}").getBoolean("success"));
    }

    @Test
    public void installStartsThePackageInstallerOnceAllowed() throws Exception {
        phone.call(UPDATES, "download", "{}");
        assertTrue(phone.call(UPDATES, "install", "{}").getJSONObject("data").getBoolean("permissionRequired"));
        assertTrue(phone.call(UPDATES, "allowInstall", "{}").getBoolean("success"));
        Intent settings = phone.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.obmevia.bodebot", settings.getDataString());
        // Below API 26 the installer opens without a per-app permission.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set back afterwards, so the last install runs on the real API level with the
        // per-app permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        phone.send(UPDATES, "install", "{}");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, phone.started().getAction());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        String install = phone.send(UPDATES, "install", "{}");
        Intent installer = phone.started();
        // The installer gets the downloaded APK through the FileProvider's "updates" path. Its
        // RESULT_OK completes the pending install call.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://com.obmevia.bodebot.fileprovider/updates/update.apk", installer.getDataString());
        shadowOf(phone.activity).receiveResult(installer, Activity.RESULT_OK, null);
        assertTrue(phone.reply(install, 1000).getJSONObject("data").getBoolean("completed"));
    }
}
