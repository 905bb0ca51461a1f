package nl.belrono;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.engine.WebAppBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Test
    public void nativeJsStoresAndReadsAParameter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppBridge bridge = new WebAppBridge(activity);

        assertEquals("S01 NativeJS1 sOK", bridge.exec("NativeJS", "parameter", "[\"putString\",\"LANG_CODE\",\"en\"]"));
        assertEquals("S01 NativeJS2 sen", bridge.exec("NativeJS", "parameter", "[\"getString\",\"LANG_CODE\"]"));
    }
}
