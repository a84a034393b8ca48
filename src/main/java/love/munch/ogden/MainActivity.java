/*
 * Registers the speech plugin before super.onCreate builds the Capacitor bridge, which must
 * already know it.
 */
package love.munch.ogden;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OgdenTtsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
