/*
 * Exposes Android text-to-speech to the web layer as speak and stop calls, both run on the UI
 * thread. speak rejects blank text, then hands its work to ensureReady. ensureReady runs that work
 * at once if the engine is ready; otherwise it queues the work and starts a single engine
 * initialization. The init callback either runs every queued action or rejects every queued call.
 * Destroying the plugin stops and releases the engine.
 */
package love.munch.ogden;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "OgdenTts")
public class OgdenTtsPlugin extends Plugin {
    private TextToSpeech tts;
    private boolean ready = false;
    private boolean initializing = false;
    /**
     * pending and waiting fill in step, one entry each per call made before the engine is ready,
     * and the init callback clears both together.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private final List<PluginCall> waiting = new ArrayList<>();

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty()) {
            call.reject("No text provided.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            ensureReady(call, () -> {
                tts.setLanguage(Locale.US);
                tts.setSpeechRate(call.getDouble("rate", 0.82).floatValue());
                tts.setPitch(call.getDouble("pitch", 1.0).floatValue());

                // QUEUE_FLUSH cuts off any speech still playing or queued, and the timestamp gives
                // each call its own utterance id.
                int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ogden-" + System.currentTimeMillis());
                if (result == TextToSpeech.SUCCESS) {
                    JSObject ret = new JSObject();
                    ret.put("spoken", text);
                    call.resolve(ret);
                } else {
                    call.reject("Android TextToSpeech failed to speak.");
                }
            });
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (tts != null) {
                tts.stop();
            }
            call.resolve();
        });
    }

    private void ensureReady(PluginCall call, Runnable action) {
        if (tts != null && ready) {
            action.run();
            return;
        }
        pending.add(action);
        waiting.add(call);
        // A second speak during startup only queues, so just one engine is created at a time.
        if (initializing) return;

        initializing = true;
        // After a failed init, tts is non-null but not ready, so it is released here before a
        // fresh engine retries.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(getActivity().getApplicationContext(), status -> {
            initializing = false;
            if (status == TextToSpeech.SUCCESS) {
                ready = true;
                tts.setLanguage(Locale.US);
                List<Runnable> actions = new ArrayList<>(pending);
                pending.clear();
                // waiting is cleared without resolving, because each queued action resolves or
                // rejects its own call.
                waiting.clear();
                for (Runnable next : actions) {
                    next.run();
                }
            } else {
                pending.clear();
                for (PluginCall next : waiting) next.reject("Android TextToSpeech engine is not available.");
                waiting.clear();
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.handleOnDestroy();
    }
}
