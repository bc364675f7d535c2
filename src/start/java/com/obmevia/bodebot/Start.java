package com.obmevia.bodebot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as the phone: launches MainActivity, then hands each line of standard input
 * (one bridge message in JSON, as native-bridge.js posts it) to the bridge, and prints every script that the
 * bridge sends back to the WebView and each activity that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = Phone.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            phone.post(line);
            phone.reply(new JSONObject(line).optString("callbackId"), 5000);
            while (printed < Phone.Web.sent.size()) System.out.println(Phone.Web.sent.get(printed++));
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("activity " + intent.toUri(0));
                // A chooser: what it offers.
                Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (offered != null) System.out.println("  offers " + offered.toUri(0) + " " + offered.getExtras());
            }
        }
    }
}
