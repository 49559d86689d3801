/*
 * Hosts the Flutter UI and connects native services to it. configureFlutterEngine attaches a
 * handler to each named channel: scanning, label printing (method and event), K300 printing,
 * speech and updates. onCreate builds the scan receiver and its filter and starts the
 * text-to-speech engine, whose onInit callback picks a Chinese voice with fallbacks and sets
 * ttsReady. The scan receiver is registered in onResume and unregistered in onPause, so it only
 * hears broadcasts while the activity is resumed. onDestroy unregisters the printer's Bluetooth
 * receiver, queues a last task on the K300 executor, and releases the speech engine.
 */
package com.cyvolio.pda;

import app.bluetooth.MultiBroadcastReceiver;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import util.ApiCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import tasks.PrinterTask;

import app.plugins.ApkInstaller;
import app.plugins.BluetoothPrinterPlugin;
import app.plugins.K300PrintPlugin;
import app.plugins.ScannerTtsHandler;

public final class MainActivity extends FlutterActivity
        implements TextToSpeech.OnInitListener {
    /**
     * Holds the same value as TextToSpeech.SUCCESS, but onInit compares against the platform
     * constant instead.
     */
    public static final int TTS_SUCCESS = 0;

    /**
     * Channels route messages by exact string, so each of these names must equal the name used for
     * the same channel on the Dart side.
     */
    public final String scannerChannelName = "com.cyvolio.pda/scanner";
    public final String labelPrintChannelName = "com.cyvolio.pda/label_print";
    public final String labelPrintEventsChannelName = "com.cyvolio.pda/label_print_events";
    public final String k300PrintChannelName = "com.cyvolio.pda/k300_print";
    public final String k300PrinterName = "fg_k300_printer";
    public final String ttsChannelName = "com.cyvolio.pda/tts";
    public final String updateChannelName = "com.cyvolio.pda/update";

    public MethodChannel methodChannel;
    public MultiBroadcastReceiver scanReceiver;
    public IntentFilter scanFilter;
    public BluetoothPrinterPlugin labelPrintPlugin;
    public K300PrintPlugin k300Printer;
    public TextToSpeech tts;
    /**
     * Stays false until onInit runs, because the engine initializes asynchronously after it is
     * constructed.
     */
    public boolean ttsReady;

    // Called from super.onCreate: one handler per channel.
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        methodChannel = new MethodChannel(messenger, scannerChannelName);
        methodChannel.setMethodCallHandler(new ScannerTtsHandler(this, 0));
        labelPrintPlugin = new BluetoothPrinterPlugin(getApplication(), this);
        new MethodChannel(messenger, labelPrintChannelName).setMethodCallHandler(labelPrintPlugin);
        // The same plugin object answers calls on one channel and streams events on a second, so
        // both share its state.
        new EventChannel(messenger, labelPrintEventsChannelName).setStreamHandler(labelPrintPlugin);
        k300Printer = new K300PrintPlugin(getApplication());
        new MethodChannel(messenger, k300PrintChannelName).setMethodCallHandler(k300Printer);
        new MethodChannel(messenger, ttsChannelName).setMethodCallHandler(new ScannerTtsHandler(this, 1));
        new MethodChannel(messenger, updateChannelName).setMethodCallHandler(new ApkInstaller(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is only built here and is registered in onResume, so no scans are received
        // before the first resume.
        scanReceiver = new MultiBroadcastReceiver(3, this);
        scanFilter = new IntentFilter();
        scanFilter.addAction("com.android.decodewedge.decode_action");
        // Initialize the TTS engine
        tts = new TextToSpeech(this, this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (labelPrintPlugin != null) {
            try {
                labelPrintPlugin.activity.unregisterReceiver(labelPrintPlugin.bluetoothReceiver);
                Log.d("LabelPrintPlugin", "Bluetooth receiver unregistered");
            } catch (Exception e) {
                Log.e("LabelPrintPlugin", "Failed to unregister Bluetooth receiver: " + e.getMessage(), e);
            }
        }
        if (k300Printer != null) {
            ExecutorService executor = k300Printer.executor;
            try {
                // shutdown still runs the task already queued but rejects new ones, and the
                // finally block shuts the executor down even if execute throws.
                executor.execute(new PrinterTask(6, k300Printer));
            } finally {
                executor.shutdown();
            }
        }
        if (tts != null) {
            tts.stop();
        }
        if (tts != null) {
            tts.shutdown();
        }
        // Clearing the field makes the null checks in onInit skip the released engine.
        tts = null;
    }

    // TTS engine initialization callback
    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Set default language to Cantonese (Hong Kong)
            Locale hkLocale = new Locale("yue", "HK");
            // result is null when tts is null, and each later step retries only on a non-null
            // missing-data or unsupported code. Example: yue-HK returns LANG_NOT_SUPPORTED and
            // zh-HK returns LANG_AVAILABLE, so the remaining fallbacks are skipped and the speech
            // rate is set.
            Integer result = tts != null ? tts.setLanguage(hkLocale) : null;

            if (result != null && (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                // Try "zh-HK" as fallback
                hkLocale = new Locale("zh", "HK");
                result = tts != null ? tts.setLanguage(hkLocale) : null;
            }

            if (result != null && (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                // Try traditional Chinese as fallback
                result = tts != null ? tts.setLanguage(Locale.TRADITIONAL_CHINESE) : null;
            }

            if (result != null && (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                // Try simplified Chinese as fallback
                result = tts != null ? tts.setLanguage(Locale.SIMPLIFIED_CHINESE) : null;
            }

            if (result != null && (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                // Use device default if all Chinese options fail
                result = tts != null ? tts.setLanguage(Locale.getDefault()) : null;
                // Only when even the device default locale is unusable does setup end with
                // ttsReady false and no speech rate set.
                if (result != null && (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    ttsReady = false;
                    return;
                }
            }


            if (tts != null) {
                // 1.0 is normal speed, so 0.8 speaks 20 percent slower.
                tts.setSpeechRate(0.8f);
            }
            ttsReady = true;
        } else {
            ttsReady = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (scanReceiver != null) {
            // From API 33, registerReceiver takes export flags, so registration goes through the
            // ApiCompat helper there, and older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                ApiCompat.registerExportedReceiver(this, scanReceiver, scanFilter);
            } else {
                registerReceiver(scanReceiver, scanFilter);
            }
        }
    }
}
