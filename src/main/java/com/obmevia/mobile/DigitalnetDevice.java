package com.obmevia.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Native bridge for dictation, saving, sharing, printing and permission checks. All speech state
 * is read and written on the main thread, so it needs no locking.
 */
@CapacitorPlugin(
    name = "DigitalnetDevice",
    permissions = {
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        })
    }
)
public class DigitalnetDevice extends Plugin {

    // Tamaño máximo de los documentos: 20 MB.
    private static final int LIMIT = 20 * 1024 * 1024;

    private SpeechRecognizer recognizer;
    // A non-null speechCall means one dictation is pending. It is resolved or rejected exactly
    // once, through finishSpeech.
    private PluginCall speechCall;
    // Timers run on the main looper, the same thread as the speech fields and the recognizer
    // callbacks.
    private final Handler speechHandler = new Handler(Looper.getMainLooper());
    /* Cada intento recibe un número propio porque el servicio de voz puede entregar resultados tardíos
       después de cancelar o reiniciar; ese trabajo viejo debe ignorarse y desecharse. */
    private int speechGeneration = 0;
    /* Android puede enviar cambios de nivel muchas veces por segundo; mostrar todos saturaría la interfaz. */
    private long lastLevelUpdate = 0L;

    // Matches every character that is not a letter, digit, dot, underscore, space or hyphen.
    private static final Pattern UNSAFE_NAME_CHARACTERS = Pattern.compile("[^\\p{L}\\p{N}._ -]");

    // Sustituye los caracteres no permitidos del nombre de archivo y lo recorta a 120 caracteres.
    private String safeName(String name) {
        // A null name becomes "documento". For example, "a/b:c.pdf" becomes "a_b_c.pdf", so path
        // separators cannot reach the file system.
        String clean = UNSAFE_NAME_CHARACTERS.matcher(name == null ? "documento" : name).replaceAll("_");
        return clean.substring(0, Math.min(120, clean.length()));
    }
    @PluginMethod
    public void dictate(PluginCall call) {
        // Moving to the UI thread serialises this check against the callbacks that clear
        // speechCall.
        getActivity().runOnUiThread(() -> {
            // Un clic no debe abrir dos escuchas a la vez.
            if (speechCall != null) {
                call.reject("El micrófono ya está escuchando.");
                return;
            }
            speechCall = call;
            // Guardar call evita recibir después una respuesta de otra petición anterior.
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                /* requestPermissionForAlias usa SOLO el permiso del micrófono; nunca pide las
                   autorizaciones de cámara y ubicación desde esta acción de dictado. */
                    requestPermissionForAlias("microphone", call, "microphoneReady");
                return;
            }
            startDictation(call);
        });
    }
    @PermissionCallback
    private void microphoneReady(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Ignore the callback if this call was cancelled or replaced while the permission
            // dialog was open.
            if (speechCall != call) return;
            /* Recuperar una respuesta del sistema no debe autorizar una captura vieja de audio; si el
               identificador ya cambió, el plugin conserva una única acción real de micrófono activa. */
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                finishSpeech(null, "No se autorizó el micrófono. Puedes escribir tu consulta.", "PERMISSION_DENIED");
                return;
            }
            startDictation(call);
        });
    }
    private void speechState(String state) {
        // Los estados conversacionales se publican dentro de dictation: el usuario nunca debe interpretar captura, procesamiento y cancelación como tres flujos independientes.
        notifyListeners("dictation", new JSObject().put("state", state));
    }
    private String recognized(Bundle extras) {
        // SpeechRecognizer expone varias opciones; la primera suele ser la de mayor confianza.
        ArrayList<String> results = extras == null ? null : extras.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Returns "" when there are no results or the bundle is null, and caps the text at 1200
        // characters.
        String text = results == null || results.isEmpty() ? "" : results.get(0);
        return (text == null ? "" : text).substring(0, Math.min((text == null ? "" : text).length(), 1200));
    }
    private void clearSpeech() {
        // Invalidate all pending callbacks so timeouts cannot keep recording after cancel.
        speechGeneration++;
        // Drops every pending timer: the 300 ms focus retry and the 60 s, 75 s and 10 s limits.
        speechHandler.removeCallbacksAndMessages(null);
        // Vaciar primero la referencia impide que otra llamada pública entre con el objeto ya apagado.
        SpeechRecognizer activeRecognizer = recognizer;
        recognizer = null;
        if (activeRecognizer != null) {
            // Failures here are swallowed so that cleanup always runs to the end.
            try { activeRecognizer.cancel(); activeRecognizer.destroy(); }
            catch (Exception ignored) {}
        }
    }
    private void finishSpeech(String text, String error, String code) {
        // Clear speechCall before anything else, so a second finish for the same attempt finds
        // null and answers nothing.
        PluginCall call = speechCall;
        speechCall = null;
        clearSpeech();
        speechState("idle");
        if (call == null) return;
        if (error != null) call.reject(error, code);
        else call.resolve(new JSObject().put("text", text == null ? "" : text));
    }
    private void waitForResult() {
        // Replaces every pending timer, including the 75 s hard limit, with a 10 s wait for the
        // final result. A repeated call restarts that window.
        speechHandler.removeCallbacksAndMessages(null);
        speechState("processing");
        speechHandler.postDelayed(() -> {
            if (speechCall != null) finishSpeech(null, "No se pudo completar el dictado. Revisa el texto o intenta de nuevo.", "DICTATION_TIMEOUT");
        }, 10000L);
    }
    private void startDictation(PluginCall call) {
        // A call that was cancelled or superseded must not start capture.
        if (speechCall != call) return;
        /* Sin foco de ventana no se inicia la captura; se vuelve a comprobar poco después y, si la app
           sigue sin foco, el dictado termina. */
        if (!getActivity().hasWindowFocus()) {
            // Only one retry is made after 300 ms. If focus is still missing, dictation ends with
            // an error.
            speechHandler.postDelayed(() -> {
                if (speechCall != call) return;
                if (getActivity().hasWindowFocus()) startDictation(call);
                else finishSpeech(null, "Se detuvo el dictado al salir de la app.", "DICTATION_INTERRUPTED");
            }, 300);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            finishSpeech(null, "Este teléfono no tiene un servicio de dictado disponible. Puedes escribir o usar el micrófono del teclado.", "DICTATION_UNAVAILABLE");
            return;
        }
        // Capture a generation per attempt: delayed callbacks from a previous recognition must not close the current one.
        final int generation = ++speechGeneration;
        try {
            // Ocultar el teclado antes de escuchar.
            InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(getBridge().getWebView().getWindowToken(), 0);

            // SpeechRecognizer must be created and used on the main thread; dictate and
            // microphoneReady ensure this.
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                private boolean active() {
                    // False once the call has finished or a newer attempt has started.
                    return speechCall != null && speechGeneration == generation;
                }
                @Override public void onReadyForSpeech(Bundle params) {
                    if (!active()) return;
                    speechState("listening");
                    // La escucha se detiene por sí sola al cabo de un minuto.
                    speechHandler.postDelayed(() -> {
                        if (active() && recognizer != null) {
                            recognizer.stopListening();
                            waitForResult();
                        }
                    }, 60000L);
                }
                @Override public void onBeginningOfSpeech() {
                    if (!active()) return;
                    /* El plugin publica el inicio real de voz para que el usuario pueda confirmar qué fase
                       del dictado corresponde al botón que permanece visible durante toda la captura. */
                    speechState("listening");
                }
                @Override public void onRmsChanged(float rmsdB) {
                    if (!active()) return;
                    // Limitar la emisión conserva una animación suave y evita impulsos que no reflejen la voz real.
                    long now = System.currentTimeMillis();
                    // lastLevelUpdate is shared across attempts, so at most one level event is sent per
                    // 100 ms.
                    if (now - lastLevelUpdate < 100L) return;
                    lastLevelUpdate = now;
                    // RMS llega como decibeles casi en tiempo real; esta escala lo lleva al rango 0..1.
                    float normalized = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f));
                    notifyListeners("dictation", new JSObject().put("state", "level").put("level", normalized));
                }
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() { if (active()) waitForResult(); }
                @Override public void onPartialResults(Bundle partialResults) {
                    if (active()) notifyListeners("dictation", new JSObject().put("state", "partial").put("text", recognized(partialResults)));
                }
                @Override public void onResults(Bundle results) {
                    if (active()) finishSpeech(recognized(results), null, null);
                }
                @Override public void onError(int error) {
                    if (!active()) return;
                    String message = "No se pudo completar el dictado. Puedes volver a intentarlo o escribir.";
                    // Codes not listed keep the generic message. All of them reject with code
                    // DICTATION_ERROR.
                    switch (error) {
                        case SpeechRecognizer.ERROR_AUDIO:
                            message = "No se pudo escuchar el micrófono. Revisa si otra aplicación lo está usando.";
                            break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            message = "No alcancé a entenderte. Habla de nuevo cerca del teléfono.";
                            break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            message = "No se autorizó el micrófono. Revisa el permiso del teléfono.";
                            break;
                        case SpeechRecognizer.ERROR_NETWORK:
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            message = "Se interrumpió el dictado. Revisa la conexión y vuelve a intentar.";
                            break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            message = "El servicio de voz está ocupado. Intenta de nuevo en un momento.";
                            break;
                    }
                    finishSpeech(null, message, "DICTATION_ERROR");
                }
                @Override public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-VE");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only one hypothesis is requested; recognized reads just the first.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            speechState("starting");
            recognizer.startListening(intent);
            // Close by time so the microphone cannot remain active.
            speechHandler.postDelayed(() -> {
                if (speechCall != null && speechGeneration == generation) {
                    finishSpeech(null, "El dictado tardó demasiado. Intenta de nuevo.", "DICTATION_TIMEOUT");
                }
            }, 75000L);
        } catch (Exception ignored) {
            // Never leave speechCall pending.
            finishSpeech(null, "No se pudo iniciar el dictado dentro de la app. Puedes escribir tu consulta.", "DICTATION_UNAVAILABLE");
        }
    }
    @PluginMethod
    public void stopDictation(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // This resolves immediately. The transcript reaches the web layer through the original
            // dictate call.
            if (recognizer != null && speechCall != null) {
                /* Esperar el resultado final permite que lo reconocido llegue al resolve/reject que ya recibió la UI. */
                recognizer.stopListening();
                waitForResult();
            }
            call.resolve();
        });
    }
    @PluginMethod
    public void cancelDictation(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (speechCall != null) finishSpeech(null, "Dictado cancelado.", "DICTATION_CANCELLED");
            call.resolve();
        });
    }
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        getActivity().runOnUiThread(() -> {
            // The check runs on the UI thread, after any state change already queued there.
            if (recognizer != null && speechCall != null) {
                /* Al salir de la app, esta respuesta devuelve el control a la interfaz y también
                   libera el reconocedor para una captura posterior. */
                finishSpeech(null, "Se detuvo el dictado al salir de la app. Revisa el texto.", "DICTATION_INTERRUPTED");
            }
        });
    }
    @Override
    protected void handleOnDestroy() {
        // Las invalidaciones también pasan por la cola del reconocedor para no competir con un resultado entregado cerca del cierre.
        speechHandler.post(() -> {
            speechCall = null;
            clearSpeech();
        });
        // The posted cleanup runs after this method returns, because it is queued on the main
        // looper. The pending call is dropped without an answer.
        super.handleOnDestroy();
    }
    @PluginMethod
    public void saveDocument(PluginCall call) {
        File temp = null;
        try {
            String data = call.getString("data", "");
            // Longitud máxima en Base64 para 20 MB decodificados.
            if (data.length() > 27962034) throw new IOException();
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            if (bytes.length > LIMIT) throw new IOException();
            // El documento queda en caché hasta que el usuario elija dónde guardarlo.
            File directory = new File(getContext().getCacheDir(), "obmevia-save");
            // The result of mkdirs is ignored; a directory that cannot be created makes the write
            // fail and the call reject.
            directory.mkdirs();
            // El selector puede salir de la app; limpiar borradores viejos evita llenar el almacenamiento temporal.
            File[] oldFiles = directory.listFiles();
            if (oldFiles != null) {
                for (File oldFile : oldFiles) {
                    // 86,400,000 ms is 24 hours. Files that cannot be deleted are left in place.
                    if (oldFile.lastModified() < System.currentTimeMillis() - 86400000L) oldFile.delete();
                }
            }
            // Un nombre aleatorio impide leer otro documento desde la respuesta excepcional del selector.
            String pendingName = UUID.randomUUID().toString() + ".tmp";
            temp = new File(directory, pendingName);
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(bytes); }

            // Solo el nombre temporal viaja con la llamada guardada, no el contenido del documento.
            call.getData().remove("data");
            call.getData().put("pendingFile", pendingName);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(call.getString("mime", "application/octet-stream"));
            intent.putExtra(Intent.EXTRA_TITLE, safeName(call.getString("name", "documento")));
            startActivityForResult(call, intent, "saveResult");
        } catch (Exception ignored) {
            // On success the file is kept for saveResult, which deletes it.
            if (temp != null) temp.delete();
            call.reject("No se pudo preparar el documento. El límite es 20 MB.");
        }
    }
    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        // With no call there is nobody to answer, and the temporary file is left for the 24-hour
        // sweep.
        if (call == null) return;
        // Localiza el mismo archivo temporal; un nombre ausente o inválido anula la respuesta sin permitir rutas externas.
        String pendingName = call.getString("pendingFile", "");
        // Only 36 hex digits or hyphens plus ".tmp" are accepted. No separator can appear, so the
        // path stays inside the save directory. A rejected name leaves the file in place.
        if (!pendingName.matches("[0-9a-f-]{36}\\.tmp")) {
            call.reject("No se pudo recuperar el documento. Descárgalo otra vez.");
            return;
        }
        File temp = new File(new File(getContext().getCacheDir(), "obmevia-save"), pendingName);
        try {
            // Cancelling the picker resolves with cancelled rather than rejecting. The finally
            // block still deletes the file.
            if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            // The size is checked again because the file is read back from disk.
            if (!temp.isFile() || temp.length() > LIMIT) throw new IOException();
            try (InputStream source = new FileInputStream(temp);
                 OutputStream target = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
                // openOutputStream can return null for a provider that has no stream.
                if (target == null) throw new IOException();
                byte[] buffer = new byte[16384];
                int count;
                while ((count = source.read(buffer)) != -1) target.write(buffer, 0, count);
            }
            call.resolve(new JSObject().put("saved", true));
        } catch (Exception ignored) {
            call.reject("No se pudo guardar el documento. Intenta de nuevo.");
        // Eliminar la copia temporal en todos los casos.
        } finally {
            temp.delete();
        }
    }
    @PluginMethod
    public void shareFiles(PluginCall call) {
        try {
            JSArray files = call.getArray("files");
            // Between 1 and 10 files are accepted.
            if (files == null || files.length() < 1 || files.length() > 10) throw new IOException();
            File directory = new File(getContext().getCacheDir(), "obmevia-shared");
            directory.mkdirs();
            // Los archivos de más de un día se retiran por antigüedad.
            File[] oldFiles = directory.listFiles();
            if (oldFiles != null) for (File oldFile : oldFiles) {
                if (oldFile.lastModified() < System.currentTimeMillis() - 86400000L) oldFile.delete();
            }
            ArrayList<Uri> uris = new ArrayList<>();
            long total = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                String data = item.getString("data");
                // Excluir lotes inmensos sin intentar decodificarlos reduce uso de memoria.
                if (data.length() > 27962034) throw new IOException();
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                // The 20 MB limit applies to the batch total, not to each file. Files written
                // before the limit is exceeded stay in the cache until the sweep.
                total += bytes.length;
                if (total > LIMIT) throw new IOException();
                // The time and index prefix keeps equal names apart, within a batch and across
                // batches, e.g. "<millis>-0-informe.pdf".
                File target = new File(directory, System.currentTimeMillis() + "-" + i + "-" + safeName(item.optString("name", "documento")));
                try (FileOutputStream out = new FileOutputStream(target)) { out.write(bytes); }
                // FileProvider otorga una URI temporal; compartir rutas internas fallaría al salir de la aplicación.
                uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target));
            }
            // One file uses ACTION_SEND with a single stream; several use ACTION_SEND_MULTIPLE
            // with a list.
            Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            share.setType(call.getString("mime", "application/octet-stream"));
            // Without this flag the receiving app cannot open the content URIs.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // El selector del sistema deja al usuario elegir la aplicación de destino.
            getActivity().startActivity(Intent.createChooser(share, "Compartir documento"));
            // This resolves once the chooser is launched, not when sharing completes.
            call.resolve();
        } catch (Exception ignored) { call.reject("No se pudo preparar el archivo para compartir. Puedes guardarlo primero."); }
    }

    @PluginMethod
    public void printDocument(PluginCall call) {
        // Imprime el contenido actual del WebView.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printer = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                // A null PrintManager fails here and is reported through reject.
                printer.print("Documento", getBridge().getWebView().createPrintDocumentAdapter("Documento"), null);
                call.resolve();
            } catch (Exception ignored) { call.reject("No se pudo abrir la impresión. Usa la opción Descargar."); }
        });
    }
    @PluginMethod
    public void permissions(PluginCall call) {
        // Cada alias se informa por separado para que la interfaz muestre instrucciones precisas.
        call.resolve(new JSObject()
            .put("microphone", getPermissionState("microphone").toString())
            .put("camera", getPermissionState("camera").toString())
            .put("location", getPermissionState("location").toString()));
    }
    @PluginMethod
    public void openSettings(PluginCall call) {
        // Abre los ajustes de la app para que el usuario cambie los permisos.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        // This resolves once the settings screen is launched. Permission changes are not reported
        // back; call permissions again to read them.
        getActivity().startActivity(intent);
        call.resolve();
    }


}
