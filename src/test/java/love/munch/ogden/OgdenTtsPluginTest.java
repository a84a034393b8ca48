/*
 * Robolectric tests that drive the OgdenTts plugin through the Capacitor bridge as page JavaScript
 * would, then check the bridge's replies and the shadowed TextToSpeech engine. Each test launches
 * MainActivity afresh; call posts a bridge message, reply runs all pending looper work and returns
 * the last evaluated script, and init completes engine setup with a chosen status. Checks on
 * engine must come after init, since engine is only assigned there.
 */
package love.munch.ogden;

import static android.speech.tts.TextToSpeech.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.*;
import com.getcapacitor.MessageHandler;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OgdenTtsPluginTest.NoServiceWorkers.class)
public class OgdenTtsPluginTest {
    // Stand-in for the device's WebView provider.
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The @Config shadows entry makes every test in this class get this object in place of
            // the static instance.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> app;
    private ShadowWebView page;
    private ShadowTextToSpeech engine;

    @Before
    public void open() {
        // Gives the shadowed WebView a provider package to report before the activity builds its
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo() {{ packageName = "webview"; versionName = "120"; }});
        // Uses the app's own launch intent, which start checks for the LAUNCHER category, and
        // setup drives the activity to resumed.
        app = Robolectric.buildActivity(MainActivity.class,
            RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("love.munch.ogden")).setup();
        page = shadowOf(app.get().getBridge().getWebView());
    }

    /**
     * Text is spliced into the message unescaped, so a test value must not contain a single quote.
     */
    private String call(String method, String text) {
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(
            "{type:'message',callbackId:'1',pluginId:'OgdenTts',methodName:'" + method + "',options:{text:'" + text + "'}}");
        return reply();
    }

    private String reply() {
        // Background loopers are drained before the main one, so a result they post back to the
        // main thread is run before reading.
        for (var looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
        return page.getLastEvaluatedJavascript();
    }

    private String init(int status) {
        // The latest TextToSpeech instance is used, so a speak call must have run before this.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return reply();
    }

    @Test
    public void start() {
        assertTrue(app.get().getIntent().hasCategory("android.intent.category.LAUNCHER"));
        assertNotNull(app.get().getBridge().getPlugin("OgdenTts"));
    }

    @Test
    public void speak() {
        call("speak", "hello");
        assertTrue(init(SUCCESS).contains("{\"spoken\":\"hello\"}"));
        call("speak", "bye");
        assertEquals(List.of("hello", "bye"), engine.getSpokenTextList());
    }

    @Test
    public void stop() {
        // Stop reports success even before any engine has been set up.
        assertTrue(call("stop", "").contains("\"stop\",\"success\":true"));
        call("speak", "hello");
        init(SUCCESS);
        call("stop", "");
        assertTrue(engine.isStopped());
    }

    @Test
    public void close() {
        call("speak", "hello");
        init(SUCCESS);
        app.destroy();
        // Destroying the activity must both stop speech and shut the engine down.
        assertTrue(engine.isStopped() && engine.isShutdown());
    }

    @Test
    public void speakRejectsAndQueues() {
        assertTrue(call("speak", " ").contains("No text provided."));
        call("speak", "hello");
        // After a failed init, hello is rejected; init(SUCCESS) below takes the newest instance,
        // so only one and two are expected, in call order.
        assertTrue(init(ERROR).contains("Android TextToSpeech engine is not available."));
        call("speak", "one");
        call("speak", "two");
        init(SUCCESS);
        assertEquals(List.of("one", "two"), engine.getSpokenTextList());
    }
}
