/*
 * Carries one label job's inputs and its Dart Result; when run, it passes itself to the shared
 * LabelPrinter.instance. Every input field is final, so a job's label cannot change once built.
 * The only mutable state is the three flags and the page counter, which are atomics so that
 * updates made on one thread are seen on the others. isCancel and isError start false, and the job
 * reads them as one set with isDone.
 */
package app.plugins;

import app.labelprinter.LabelPrinter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * One printPriceLabel job: the label's fields, the Dart call's result and the job's progress.
 * Run on a background thread, it hands itself to the SDK, which asks for the page and reports
 * errors through LabelPrinter.resultCallback.
 */
public final class PrintJobParams implements Runnable {
    public final BluetoothPrinterPlugin printer;
    public final Result callback;
    public final String labelSize;
    /** printDescription: only the product description is printed. */
    public final boolean isSecure;
    public final String secureProductName;
    public final String model;
    public final double originalPrice;
    public final double priceOrPlu;
    public final String title;
    public final String barcodeOverride;
    public final AtomicBoolean isError = new AtomicBoolean(false);
    public final AtomicBoolean isCancel = new AtomicBoolean(false);
    /** Set once the job has printed and Dart has its answer. */
    public final AtomicBoolean isDone = new AtomicBoolean(false);
    /**
     * Counts the pages generated for this job, starting at 0.
     */
    public final AtomicInteger generatedPages = new AtomicInteger(0);

    public PrintJobParams(BluetoothPrinterPlugin printer, Result callback, String labelSize, boolean isSecure,
            String secureProductName, String model, double originalPrice, double priceOrPlu, String title,
            String barcodeOverride) {
        this.printer = printer;
        this.callback = callback;
        this.labelSize = labelSize;
        this.isSecure = isSecure;
        this.secureProductName = secureProductName;
        this.model = model;
        this.originalPrice = originalPrice;
        this.priceOrPlu = priceOrPlu;
        this.title = title;
        this.barcodeOverride = barcodeOverride;
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this Runnable; the printer receives the whole job
        // object, including its callback and flags.
        LabelPrinter.instance.print(this);
    }
}
