/*
 * Drives the device plugin through the bridge as the web layer does. It covers dictation over the
 * shadow speech recognizer, saving and sharing files, printing, permission states and the settings
 * screen. Each test gets a new Phone, and a call to send returns a callbackId. Phone.reply then
 * idles the main looper until the answer for that id shows up. Events go to the listener added in
 * setup and are read back with Phone.events. Picker and installer results are fed back through the
 * activity's shadow.
 */
package com.obmevia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.obmevia.bodebot.Phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DigitalnetDeviceTest {
    private static final String DEVICE = "DigitalnetDevice";
    private Phone phone;
    private String listener;

    /**
     * Runs before each test: it registers a speech service, starts the app, and subscribes to
     * dictation events. Every later event lookup uses the listener's callbackId.
     */
    @Before
    public void start() throws Exception {
        // The phone's speech service.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // A service that answers the RecognitionService intent lets a query for recognition
        // services find one. Without it the shadow phone would report no speech recognizer.
        shadowOf(manager).addServiceIfNotPresent(service);
        shadowOf(manager).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        phone = Phone.start();
        // This call gets no reply to wait for. It only records the callbackId that the events for
        // this listener carry.
        listener = phone.send(DEVICE, "addListener", "{\"eventName\":\"dictation\"}");
    }

    private static String base64(String text) {
        // NO_WRAP keeps the Base64 on one line, so it can be placed inside a JSON string literal
        // as is.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        // Final and partial results both carry their texts under RESULTS_RECOGNITION. The first
        // entry is the one under test.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    /**
     * Reads the state field of each event received so far, in the order the bridge sent them.
     */
    private List<String> states() throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject event : Phone.events(listener)) states.add(event.getString("state"));
        return states;
    }

    /**
     * The dictate call is still pending at this point, so reply comes back null after about 200
     * ms. What matters is the idling, which lets the plugin create its recognizer and start it.
     * After that the newest shadow recognizer is the one to trigger.
     */
    private ShadowSpeechRecognizer dictating(String callbackId) throws Exception {
        phone.reply(callbackId, 200);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Uses optString for code, so an error without a code reads as "". Passing "" therefore
     * asserts that the error has no code.
     */
    private static void assertRejected(JSONObject reply, String code, String message) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals(code, reply.getJSONObject("error").optString("code"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void dictationSendsItsStatesAndResolvesTheFinalText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String dictation = phone.send(DEVICE, "dictate", "{}");
        ShadowSpeechRecognizer recognizer = dictating(dictation);
        assertEquals("es-VE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A second dictate is rejected while the first one is still running, and the first one
        // stays active.
        assertRejected(phone.call(DEVICE, "dictate", "{}"), "", "El micrófono ya está escuchando.");
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Two volume changes produce a single "level" event in the expected states. Its value,
        // 0.5, comes from the second change, whose RMS is 10.
        recognizer.triggerOnRmsChanged(4f);
        recognizer.triggerOnRmsChanged(10f);
        recognizer.triggerOnPartialResults(results("hola"));
        recognizer.triggerOnResults(results("hola mundo"));
        // Only the final results resolve the call. The partial "hola" appears only as an event.
        assertEquals("hola mundo", phone.reply(dictation, 1000).getJSONObject("data").getString("text"));
        assertEquals(List.of("starting", "listening", "level", "partial", "idle"), states());
        List<JSONObject> events = Phone.events(listener);
        assertEquals(0.5, events.get(2).getDouble("level"), 0.001);
        assertEquals("hola", events.get(3).getString("text"));
    }

    @Test
    public void dictationEndsOnStopCancelRecognizerErrorsAndLeavingTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String dictation = phone.send(DEVICE, "dictate", "{}");
        ShadowSpeechRecognizer recognizer = dictating(dictation);
        assertTrue(phone.call(DEVICE, "stopDictation", "{}").getBoolean("success"));
        // Stopping resolves nothing yet. It moves the state to processing, and the results that
        // follow still resolve the pending call.
        assertTrue(states().contains("processing"));
        recognizer.triggerOnResults(results("listo"));
        assertEquals("listo", phone.reply(dictation, 1000).getJSONObject("data").getString("text"));

        dictation = phone.send(DEVICE, "dictate", "{}");
        dictating(dictation);
        assertTrue(phone.call(DEVICE, "cancelDictation", "{}").getBoolean("success"));
        assertRejected(phone.reply(dictation, 1000), "DICTATION_CANCELLED", "Dictado cancelado.");

        dictation = phone.send(DEVICE, "dictate", "{}");
        dictating(dictation).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertRejected(phone.reply(dictation, 1000), "DICTATION_ERROR",
            "No alcancé a entenderte. Habla de nuevo cerca del teléfono.");

        dictation = phone.send(DEVICE, "dictate", "{}");
        dictating(dictation);
        // Advances the looper's clock by 75 s without real waiting. The plugin's time limit must
        // fire within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        assertRejected(phone.reply(dictation, 1000), "DICTATION_TIMEOUT", "El dictado tardó demasiado. Intenta de nuevo.");

        dictation = phone.send(DEVICE, "dictate", "{}");
        dictating(dictation);
        // Pausing the activity stands for leaving the app. It ends the dictation with its own
        // code.
        phone.controller.pause();
        assertRejected(phone.reply(dictation, 1000), "DICTATION_INTERRUPTED",
            "Se detuvo el dictado al salir de la app. Revisa el texto.");
    }

    @Test
    public void dictationAsksForTheMicrophoneAloneAndRejectsADenial() throws Exception {
        String dictation = phone.send(DEVICE, "dictate", "{}");
        phone.reply(dictation, 200);
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Delivers the user's denial to the activity by hand, since the shadow phone shows no
        // permission dialog.
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertRejected(phone.reply(dictation, 1000), "PERMISSION_DENIED",
            "No se autorizó el micrófono. Puedes escribir tu consulta.");
    }

    @Test
    public void saveDocumentWritesTheBytesToThePickedDocument() throws Exception {
        String save = phone.send(DEVICE, "saveDocument",
            "{\"data\":\"" + base64("informe") + "\",\"name\":\"a/b:c.pdf\",\"mime\":\"application/pdf\"}");
        Intent picker = phone.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a_b_c.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.example.documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Any stream the app opens for this URI writes into written. That is how the saved bytes
        // are checked.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(document, written);
        shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(phone.reply(save, 1000).getJSONObject("data").getBoolean("saved"));
        assertEquals("informe", written.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void saveDocumentAnswersADismissedPickerAndRefusesOver20MB() throws Exception {
        String save = phone.send(DEVICE, "saveDocument", "{\"data\":\"" + base64("informe") + "\",\"name\":\"x.pdf\"}");
        shadowOf(phone.activity).receiveResult(phone.started(), Activity.RESULT_CANCELED, null);
        assertTrue(phone.reply(save, 1000).getJSONObject("data").getBoolean("cancelled"));
        // 27962036 Base64 characters decode to 27962036 / 4 × 3 = 20971527 bytes. That is just
        // above 20 × 1024 × 1024 = 20971520, so the size check is exercised right at its edge.
        String tooLarge = "A".repeat(27962036);
        assertRejected(phone.call(DEVICE, "saveDocument", "{\"data\":\"" + tooLarge + "\"}"), "",
            "No se pudo preparar el documento. El límite es 20 MB.");
    }

    @Test
    public void shareFilesSendsTheBytesThroughTheFileProvider() throws Exception {
        assertTrue(phone.call(DEVICE, "shareFiles",
            "{\"files\":[{\"name\":\"a.pdf\",\"data\":\"" + base64("uno") + "\"}],\"mime\":\"application/pdf\"}").getBoolean("success"));
        Intent share = phone.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.obmevia.bodebot.fileprovider", stream.getAuthority());
        // Reading works because Phone.start empties FileProvider's static cache of paths for each
        // test's new cache folder.
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            assertEquals("uno", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Two files with the same name still give two streams, sent as one ACTION_SEND_MULTIPLE.
        String two = "[{\"name\":\"a.pdf\",\"data\":\"" + base64("uno") + "\"},{\"name\":\"a.pdf\",\"data\":\"" + base64("dos") + "\"}]";
        assertTrue(phone.call(DEVICE, "shareFiles", "{\"files\":" + two + "}").getBoolean("success"));
        share = phone.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test
    public void shareFilesRefusesNoneAndMoreThanTen() throws Exception {
        String message = "No se pudo preparar el archivo para compartir. Puedes guardarlo primero.";
        assertRejected(phone.call(DEVICE, "shareFiles", "{\"files\":[]}"), "", message);
        StringBuilder eleven = new StringBuilder("[");
        for (int i = 0; i < 11; i++) eleven.append(i == 0 ? "" : ",").append("{\"name\":\"a\",\"data\":\"AA==\"}");
        assertRejected(phone.call(DEVICE, "shareFiles", "{\"files\":" + eleven + "]}"), "", message);
    }

    @Test
    public void printDocumentPrintsTheWebViewsContent() throws Exception {
        assertTrue(phone.call(DEVICE, "printDocument", "{}").getBoolean("success"));
        assertEquals("Documento", Phone.Printer.job);
        assertNotNull(Phone.Printer.adapter);
    }

    @Test
    public void permissionsFollowWhatWasGrantedAndOpenSettingsShowsTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject states = phone.call(DEVICE, "permissions", "{}").getJSONObject("data");
        assertEquals("granted", states.getString("camera"));
        assertEquals("prompt", states.getString("microphone"));
        assertTrue(phone.call(DEVICE, "openSettings", "{}").getBoolean("success"));
        Intent settings = phone.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obmevia.bodebot", settings.getDataString());
    }
}
