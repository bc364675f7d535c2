package com.obmevia.bodebot;

import android.os.Bundle;

import com.obmevia.mobile.DigitalnetDevice;
import com.obmevia.mobile.DigitalnetUpdates;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Estos "puentes" Java exponen funcionalidades nativas a la interfaz web: voz, documentos, impresión y actualizaciones.
        registerPlugin(DigitalnetDevice.class);
        registerPlugin(DigitalnetUpdates.class);
        // Plugins must be registered before super.onCreate, which builds the bridge; registering
        // them afterwards leaves them unreachable from the web layer.
        super.onCreate(savedInstanceState);
    }
}
