package nl.belrono;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Hosts the web app; the plugins named in res/xml/config.xml are registered by Cordova.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
