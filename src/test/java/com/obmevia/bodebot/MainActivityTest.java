/*
 * Starts the app on the simulated phone and checks that each plugin answers a bridge call by name.
 * A fresh app reports every permission as not yet decided.
 */
package com.obmevia.bodebot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsReachableThroughTheBridge() throws Exception {
        Phone phone = Phone.start();
        // Goes through the same JSON message path the web layer uses, so a null reply here means
        // the plugin was never reached.
        JSONObject reply = phone.call("DigitalnetDevice", "permissions", "{}");
        assertTrue(reply.getBoolean("success"));
        JSONObject states = reply.getJSONObject("data");
        // "prompt" is the state before any grant or denial; Phone.start grants nothing.
        assertEquals("prompt", states.getString("microphone"));
        assertEquals("prompt", states.getString("camera"));
        assertEquals("prompt", states.getString("location"));
        // Updates answers by name too: allowInstall opens the screen for this app's install permission.
        assertTrue(phone.call("DigitalnetUpdates", "allowInstall", "{}").getBoolean("success"));
    }
}
