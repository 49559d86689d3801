/*
 * Packages one deferred callback as a Runnable whose constructor fixes both the cast and the
 * branch in run. Kind 0 passes a code and payload to a PrinterDriver's listener. Kind 1 maps an
 * int code to a fixed message and completes a Flutter method-call Result with a PRINT_ERROR error.
 * The fields are final and set once, and run reads them without checks. PrinterDriver.report
 * builds kind 0 tasks and hands them to its executor, so the listener runs wherever that executor
 * runs them.
 */
package app.printer;

import java.io.Serializable;

import io.flutter.plugin.common.MethodChannel.Result;
import app.plugins.BluetoothPrinterPlugin;

// kind 0 forwards a report to the driver's listener; kind 1 sends a print error result.
public final class PrintTask implements Runnable {
    /**
     * Selects the branch in run: 0 takes the listener path, and every other value, not only 1,
     * takes the error-result path.
     */
    public final int kind;
    /**
     * Holds a PrinterDriver for kind 0 and a Result otherwise; run casts on that basis, so a
     * receiver that does not match its kind fails with ClassCastException.
     */
    public final Object receiver;
    /**
     * For kind 0 the code handed to onReport; for kind 1 the value run looks up to choose a
     * message.
     */
    public final int code;
    /**
     * For kind 0 the payload that run casts back to Serializable for onReport; kind 1 stores the
     * plugin here.
     */
    public final Object argument;

    /**
     * deviceIndex is stored as code, and run uses it as the error code for both the message lookup
     * and the detail string.
     */
    public PrintTask(Result result, BluetoothPrinterPlugin plugin, int deviceIndex) {
        this.kind = 1;
        this.receiver = result;
        this.argument = plugin;
        this.code = deviceIndex;
    }

    /**
     * A null msg still works, because casting null to Serializable succeeds and onReport receives
     * null.
     */
    public PrintTask(PrinterDriver printerDriver, int errorCode, Serializable msg) {
        this.kind = 0;
        this.receiver = printerDriver;
        this.code = errorCode;
        this.argument = msg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PrinterDriver) this.receiver).listener.onReport(this.code, (Serializable) this.argument);
                return;
            default:
                String errorMessage;
                // Codes without a case, such as 17 or 25, fall to the default branch, which
                // appends the number to a generic message; for 17 that message ends with ": 17".
                int errorCode = this.code;
                switch (errorCode) {
                    case -1:
                        errorMessage = "\u6253\u5370\u6a5f\u672a\u9023\u63a5";
                        break;
                    case 1:
                        errorMessage = "\u4e0a\u84cb\u6253\u958b";
                        break;
                    case 2:
                        errorMessage = "\u7f3a\u7d19";
                        break;
                    case 3:
                        errorMessage = "\u96fb\u91cf\u4e0d\u8db3";
                        break;
                    case 4:
                        errorMessage = "\u96fb\u6c60\u7570\u5e38";
                        break;
                    case 5:
                        errorMessage = "\u624b\u52d5\u505c\u6b62";
                        break;
                    case 6:
                        errorMessage = "\u6578\u64da\u932f\u8aa4";
                        break;
                    case 7:
                        errorMessage = "\u6eab\u5ea6\u904e\u9ad8";
                        break;
                    case 8:
                        errorMessage = "\u51fa\u7d19\u7570\u5e38";
                        break;
                    case 9:
                        errorMessage = "\u6b63\u5728\u6253\u5370";
                        break;
                    case 10:
                        errorMessage = "\u672a\u6aa2\u6e2c\u5230\u6253\u5370\u982d";
                        break;
                    case 11:
                        errorMessage = "\u74b0\u5883\u6eab\u5ea6\u904e\u4f4e";
                        break;
                    case 12:
                        errorMessage = "\u6253\u5370\u982d\u672a\u9396\u7dca";
                        break;
                    case 13:
                        errorMessage = "\u672a\u6aa2\u6e2c\u5230\u78b3\u5e36";
                        break;
                    case 14:
                        errorMessage = "\u4e0d\u5339\u914d\u7684\u78b3\u5e36";
                        break;
                    case 15:
                        errorMessage = "\u78b3\u5e36\u7528\u5b8c";
                        break;
                    case 16:
                        errorMessage = "\u4e0d\u652f\u6301\u7684\u7d19\u5f35\u985e\u578b";
                        break;
                    case 22:
                        errorMessage = "\u901a\u8a0a\u7570\u5e38";
                        break;
                    case 23:
                        errorMessage = "\u6253\u5370\u6a5f\u9023\u63a5\u65b7\u958b";
                        break;
                    case 24:
                        errorMessage = "\u756b\u677f\u53c3\u6578\u932f\u8aa4";
                        break;
                    case 26:
                        errorMessage = "JSON\u53c3\u6578\u932f\u8aa4";
                        break;
                    case 30:
                        errorMessage = "\u4e0d\u652f\u6301\u6fc3\u5ea6\u8a2d\u7f6e";
                        break;
                    default:
                        errorMessage = "\u672a\u77e5\u932f\u8aa4: " + errorCode;
                        break;
                }
                // The detail always carries the raw number, for example "errorCode=3" for code 3,
                // so the channel caller gets the code even when it falls to the default message.
                String detail = "errorCode=" + errorCode;
                ((Result) this.receiver).error("PRINT_ERROR", errorMessage, detail);
                return;
        }
    }
}
