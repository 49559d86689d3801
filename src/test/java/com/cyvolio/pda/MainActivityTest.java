/*
 * Runs MainActivity under Robolectric and talks to it through its Flutter method channels as Dart
 * would, using call and RecordedAnswer. Everything the activity sends to Dart is caught by the
 * BinaryMessenger.dart hook set in start and gathered in toDart in order. Scans arrive as
 * decode-wedge broadcasts sent by scan. TTS is driven through ShadowTextToSpeech, whose language
 * list is static and is reset after each test. The lifecycle tests pause, resume and destroy
 * through the controller that setup built.
 */
package com.cyvolio.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import io.flutter.plugin.common.BinaryMessenger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import result.RecordedAnswer;

/** The start, the scanner and tts channels, and the scan receiver's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built by setup in start and taken through create, start and resume.
     */
    ActivityController<MainActivity> controller;
    /**
     * One string per message sent to Dart, as channel, method and arguments or as channel, event
     * and value, kept in the order sent.
     */
    final List<String> toDart = new ArrayList<>();

    @Before
    public void start() {
        // Set before the activity is built, so messages sent during setup are recorded too.
        BinaryMessenger.dart = new BinaryMessenger.Dart() {
            @Override
            public void invoked(String channel, String method, Object arguments) {
                toDart.add(channel + " " + method + " " + arguments);
            }

            @Override
            public void event(String channel, Object event) {
                toDart.add(channel + " event " + event);
            }
        };
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // The hook is static; left set, it would add the next test's messages to this test's list.
        BinaryMessenger.dart = null;
        // Clears the languages added with addLanguageAvailability, which are static as well.
        ShadowTextToSpeech.reset();
    }

    /** Calls a channel as Dart would and returns the answer ("success X", "error CODE", "notImplemented"). */
    String call(String channel, String method, Object arguments) {
        RecordedAnswer answer = new RecordedAnswer();
        // The channel name is the app's prefix plus the short name the tests use, so scanner
        // becomes com.cyvolio.pda/scanner.
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/" + channel, method, arguments, answer);
        // await(0) runs the main looper once, so only replies given within that pass come back
        // non-null.
        return answer.await(0);
    }

    void scan(String barcode) {
        // The extras carry the barcode text and its symbology, EAN13, along with the broadcast.
        controller.get().getApplication().sendBroadcast(new Intent("com.android.decodewedge.decode_action")
                .putExtra("com.android.decode.intentwedge.barcode_string", barcode)
                .putExtra("com.android.decode.intentwedge.barcode_type", "EAN13"));
        // The receiver runs on the main looper, so idling it delivers the scan before scan
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerStartsAndStopsTheDecoder() {
        // startScan and stopScan both answer success with a null value.
        assertEquals("success null", call("scanner", "startScan", null));
        assertEquals("success null", call("scanner", "stopScan", null));
        // The broadcasts the activity sent, oldest first: START_DECODE from startScan, then
        // STOP_DECODE.
        List<Intent> sent = shadowOf(controller.get().getApplication()).getBroadcastIntents();
        assertEquals("com.android.decode.action.START_DECODE", sent.get(0).getAction());
        assertEquals("com.android.decode.action.STOP_DECODE", sent.get(1).getAction());
        // A method the channel does not know answers notImplemented, not an error.
        assertEquals("notImplemented", call("scanner", "getStatus", null));
    }

    @Test
    public void scansReachDartOnlyWhileResumed() {
        scan("4891234567890");
        // The 1111 scan while paused is not passed on, but 2222 after resume is, so only the first
        // and the last appear.
        controller.pause();
        scan("1111");
        controller.resume();
        scan("2222");
        assertEquals(List.of("com.cyvolio.pda/scanner onBarcodeScanned 4891234567890",
                "com.cyvolio.pda/scanner onBarcodeScanned 2222"), toDart);
    }

    @Test
    public void ttsSpeaksTextAndStops() {
        TextToSpeech tts = controller.get().tts;
        // zh-HK is made available before init, so the engine can choose it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "HK"));
        // The init listener is called by hand with SUCCESS to finish engine setup.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("success true", call("tts", "isAvailable", null));
        assertEquals("success true", call("tts", "speak", Collections.singletonMap("text", "你好")));
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        // Without a text entry, speak answers false rather than an error.
        assertEquals("success false", call("tts", "speak", Collections.emptyMap()));
        assertEquals("success true", call("tts", "stop", null));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void ttsFallsBackThroughChineseLocalesToTheDefault() {
        MainActivity activity = controller.get();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "HK"));
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // zh-HK is tried among the Chinese locales and taken when it is available.
        assertEquals(new Locale("zh", "HK"), shadowOf(activity.tts).getCurrentLanguage());

        // With only US English available none of the Chinese locales is, so the default locale is
        // set and TTS stays ready.
        ShadowTextToSpeech.reset();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity.onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.ttsReady);
        assertEquals(Locale.getDefault(), shadowOf(activity.tts).getCurrentLanguage());

        ShadowTextToSpeech.reset();
        // With no language available at all ttsReady turns false, and an ERROR init leaves it
        // false too.
        activity.onInit(TextToSpeech.SUCCESS);
        assertFalse("no language at all leaves TTS unavailable", activity.ttsReady);
        activity.onInit(TextToSpeech.ERROR);
        assertFalse(activity.ttsReady);
    }

    @Test
    public void speakWithoutAnEngineOnlyStartsOne() {
        MainActivity activity = controller.get();
        // With no engine, speak creates one and still answers true, but nothing is spoken.
        activity.tts = null;
        assertEquals("success true", call("tts", "speak", Collections.singletonMap("text", "hi")));
        assertTrue(activity.tts != null);
        assertNull(shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void destroyShutsDownTtsAndUnregistersReceivers() {
        MainActivity activity = controller.get();
        TextToSpeech tts = activity.tts;
        // Pause and stop come first, as in a real teardown, before destroy.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        // The field is cleared as well as the engine being shut down.
        assertNull(activity.tts);
        // No receiver is left registered for the decode-wedge action after destroy.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.android.decodewedge.decode_action")).isEmpty());
    }

    @Test
    public void platformViewsGetTheirTouchesAndAreDisposed() {
        // Both view controllers are put together by hand here rather than by an engine.
        io.flutter.plugin.platform.PlatformViewsController views = new io.flutter.plugin.platform.PlatformViewsController();
        views.f = controller.get();
        views.x = new io.flutter.plugin.platform.PlatformViewsController.Tracker();
        views.x.g = new java.util.PriorityQueue<Long>();
        views.x.f_3 = new android.util.LongSparseArray<android.view.MotionEvent>();
        io.flutter.plugin.platform.PlatformViewWrapper view = new io.flutter.plugin.platform.PlatformViewWrapper(controller.get());
        List<Integer> touches = new ArrayList<>();
        // Records the action of each event the wrapper's listener sees.
        view.setOnTouchListener((touched, event) -> touches.add(event.getAction()));
        views.m.put(7, view);
        // One pointer touching view 7, with downTime and eventTime of 0.
        io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch touch =
                new io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch();
        touch.viewId = 7;
        touch.downTime = 0L;
        touch.eventTime = 0L;
        touch.pointerCount = 1;
        touch.rawPointerPropertiesList = java.util.Arrays.asList(java.util.Arrays.asList(0, 1));
        touch.rawPointerCoords = java.util.Arrays.asList(java.util.Arrays.asList(0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 10.0, 10.0));
        new app.labelprint.PlatformHandler(0, views).onTouch(touch);
        // Exactly one event, with action 0, ACTION_DOWN, reached the view.
        assertEquals(Collections.singletonList(0), touches);
        io.flutter.plugin.platform.PlatformViewsController2 shown = new io.flutter.plugin.platform.PlatformViewsController2();
        List<String> disposed = new ArrayList<>();
        // A view under id 3 whose one method records 3 when it is called.
        shown.k.put(3, (io.flutter.plugin.platform.PlatformView) () -> disposed.add("3"));
        new app.platform.views.ViewAdapter(0, shown).disposeView(3);
        assertEquals(Collections.singletonList("3"), disposed);
        // disposeView both disposed the view and removed id 3.
        assertNull(shown.k.get(3));
    }
}
