/*
 * Serves two method channels with one class, chosen by kind. The scanner branch turns "startScan"
 * and "stopScan" into broadcast intents. The speech branch drives the activity's shared
 * TextToSpeech field, which it creates lazily, and reads the activity's ttsReady flag. Unknown
 * method names get notImplemented.
 */
package app.plugins;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.cyvolio.pda.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

// Handles method calls for the barcode scanner (kind 0) and for text-to-speech (any other kind).
public final class ScannerTtsHandler implements MethodChannel.MethodCallHandler {
    /**
     * 0 selects the scanner channel, and any other value selects text-to-speech.
     */
    public final int kind;
    public final MainActivity activity;

    public ScannerTtsHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result methodResult) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                int scannerTtsSuccess = MainActivity.TTS_SUCCESS;
                checks.Checks.checkNotNullParameter("call", call);
                String str = call.method;
                if (checks.Checks.areEqual(str, "startScan")) {
                    activity.getClass();
                    Log.d("MainActivity", "Starting decode");
                    // The broadcast is implicit, naming only an action. Success is reported once
                    // it is sent, not when decoding actually starts.
                    activity.sendBroadcast(new Intent("com.android.decode.action.START_DECODE"));
                    methodResult.success(null);
                } else if (checks.Checks.areEqual(str, "stopScan")) {
                    activity.getClass();
                    Log.d("MainActivity", "Stopping decode");
                    activity.sendBroadcast(new Intent("com.android.decode.action.STOP_DECODE"));
                    methodResult.success(null);
                } else {
                    methodResult.notImplemented();
                }
                break;
            default:
                int ttsSuccess = MainActivity.TTS_SUCCESS;
                checks.Checks.checkNotNullParameter("call", call);
                String str2 = call.method;
                if (checks.Checks.areEqual(str2, "speak")) {
                    String str3 = (String) call.argument("text");
                    // A missing "text" argument returns false instead of an error.
                    if (str3 == null) {
                        methodResult.success(Boolean.FALSE);
                    } else {
                        TextToSpeech textToSpeech = activity.tts;
                        if (textToSpeech == null) {
                            // The first speak call only creates the engine, with the activity as
                            // both context and init listener. Its text is not spoken, yet true is
                            // still returned.
                            activity.tts = new TextToSpeech(activity, activity);
                        } else {
                            try {
                                // Stopping first makes the new text interrupt anything still being
                                // spoken.
                                textToSpeech.stop();
                                TextToSpeech textToSpeech2 = activity.tts;
                                if (textToSpeech2 != null) {
                                    textToSpeech2.speak(str3, 0, null, "utteranceId");
                                }
                            } catch (Exception unused) {
                            }
                        }
                        // True is returned even when stop or speak threw above, because those
                        // exceptions are swallowed.
                        methodResult.success(Boolean.TRUE);
                    }
                } else if (checks.Checks.areEqual(str2, "stop")) {
                    TextToSpeech textToSpeech3 = activity.tts;
                    if (textToSpeech3 != null) {
                        textToSpeech3.stop();
                    }
                    methodResult.success(Boolean.TRUE);
                } else if (checks.Checks.areEqual(str2, "isAvailable")) {
                    // Returns the activity's ttsReady flag exactly as it is at the moment of the
                    // call.
                    methodResult.success(activity.ttsReady);
                } else {
                    methodResult.notImplemented();
                }
                break;
        }
    }
}
