package com.obmevia.bodebot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.incremental.IncrementalManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric lacks, for the start and the tests alike: the installed WebView, a WebView
 * provider for ServiceWorkerController, the WebView's print adapter, the print manager, what parsing a signed APK
 * needs, and the installed app's signer (the release's, target/updates/release.apk). start() launches
 * MainActivity as Android does; post() hands a message to the bridge as native-bridge.js does.
 */
public final class Phone {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler bridge;
    private int calls;

    private Phone() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.207";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Web.sent.clear();
        Printer.job = null;
        Printer.adapter = null;
        // A phone's app keeps one cache folder; Robolectric gives each test a new one, which FileProvider's
        // static cache of paths would miss.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo release = manager.getPackageArchiveInfo(
            new File("target/updates/release.apk").getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // As a phone gives it for either flag: GET_SIGNING_CERTIFICATES (API 28 on) or GET_SIGNATURES.
        PackageInfo app = shadowOf(manager).getInternalMutablePackageInfo("com.obmevia.bodebot");
        app.signingInfo = release.signingInfo;
        app.signatures = release.signingInfo.getApkContentsSigners();
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    public static Phone start() throws Exception {
        return new Phone();
    }

    public void post(String message) {
        bridge.postMessage(message);
    }

    /** Posts a call of plugin.method(options) as the web layer does, and returns its callbackId. */
    public String send(String plugin, String method, String options) {
        String callbackId = String.valueOf(++calls);
        post("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Calls plugin.method(options) and returns the bridge's answer, or null when none comes. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(send(plugin, method, options), 10000);
    }

    /** The data of each event that reached the listener added by the call callbackId. */
    public static List<JSONObject> events(String callbackId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : sent()) {
            if (message.getString("callbackId").equals(callbackId) && message.getBoolean("save")) {
                events.add(message.getJSONObject("data"));
            }
        }
        return events;
    }

    /** What the bridge sent to the WebView, each as the JSON that window.Capacitor.fromNative is given. */
    public static List<JSONObject> sent() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : Web.sent) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                messages.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        }
        return messages;
    }

    /**
     * Idles the main looper, where the bridge's answers arrive from the plugins' threads, until found gives
     * something or ms pass; returns it, or null.
     */
    private static <T> T idleUntil(Callable<T> found, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The answer to the call callbackId, or null when none comes within ms. */
    public JSONObject reply(String callbackId, long ms) throws Exception {
        return idleUntil(() -> {
            for (JSONObject message : sent()) {
                if (message.getString("callbackId").equals(callbackId) && !message.getBoolean("save")) return message;
            }
            return null;
        }, ms);
    }

    /** The intent of the next activity that the app starts, or null after 10 s. */
    public Intent started() throws Exception {
        return idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 10000);
    }

    /** Keeps every script that the bridge evaluates, and gives the WebView a print adapter. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        public static final List<String> sent = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            sent.add(script);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                     LayoutResultCallback callback, android.os.Bundle extras) {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal signal,
                                    WriteResultCallback callback) {
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                }
            };
        }
    }

    /** The print service: keeps the last job it was given. */
    @Implements(PrintManager.class)
    public static class Printer {
        public static String job;
        public static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = name;
            adapter = documentAdapter;
            return null;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** No methods: SigningInfo's own run, over what the APK parser found. */
    @Implements(SigningInfo.class)
    public static class Signing {
    }
}
