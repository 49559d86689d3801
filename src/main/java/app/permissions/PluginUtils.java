/*
 * Static helpers for an Android Flutter plugin that work on permissions, coroutines, bytes and
 * streams, Bluetooth printers and label layouts. getRequiredPermissions turns an integer code into
 * the manifest permissions the app declares, checking each through hasPermission and, for the
 * Bluetooth codes, getLocationPermission; getPermissionDeniedStatus keeps a per-permission "denied
 * before" flag in SharedPreferences. startCoroutine and invokeCoroutine start suspend lambdas,
 * passing continuations through interceptContinuation, which caches its result on the
 * continuation, and reporting errors as Failure values that unwrapAndThrow later rethrows. The
 * rest covers Bluetooth discovery that returns PrinterAddress lists, parsing a printer feature
 * reply located by commandBytesM, building label elements from loosely typed maps, and reflective
 * plugin registration.
 */
package app.permissions;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.device.DeviceUtils;

import app.dzprinter.PrinterAddress;

import app.labelprinter.model.PrinterFeatures;

import bluetooth.BluetoothUtils;

import bluetooth.core.ByteStrings;

import compat.FlagsHelper;

import coroutine.context.Continuation;
import coroutine.context.ContinuationInterceptorElement;
import coroutine.context.ContinuationInterceptorKey;
import coroutine.context.CoroutineContext;
import coroutine.context.EmptyCoroutineContext;

import coroutine.dispatch.ContinuationHelper;
import coroutine.dispatch.InterceptedContinuation;

import coroutine.impl.InterceptableContinuation;
import coroutine.impl.SuspendLambdaBase;

import coroutine.intrinsics.RestrictedSuspendLambda;
import coroutine.intrinsics.SuspendLambdaWithContext;

import coroutine.job.Completion;
import coroutine.job.Dispatcher;

import coroutine.result.Failure;
import coroutine.result.Result;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.functions.Function2;

import checks.Checks;
import internal.ClassReference;
import internal.FunctionMarker;

import io.flutter.plugins.GeneratedPluginRegistrant;

import labellayout.BarElement;
import labellayout.BarcodeElement;
import labellayout.LabelElement;
import labellayout.QrCodeElement;
import labellayout.TextAlignment;
import labellayout.TextElement;

import plugin.PluginException;

import reflect.KClass;

import stream.Sink;
import stream.Source;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract only so that subclasses can override the three empty instance hooks; every other member
 * is static and needs no instance.
 */
public abstract class PluginUtils {

  public static long lastUpdateMillis;
  public static Method registerMethod;
  public static Method unregisterMethod;
  public static Method dispatchMethod;

  public static final byte[] commandBytesE = {3, 85, 85, -63, 1, 1, -63, -86, -86};
  public static final byte[] commandBytesF = {85, 85, -62, 1, 1, -62, -86, -86};
  public static final byte[] commandBytesG = {85, 85, -62, 1, 2, -63, -86, -86};
  public static final byte[] commandBytesH = {85, 85, -62, 1, 3, -64, -86, -86};
  public static final byte[] commandBytesI = {85, 85, -62};
  public static final byte[] commandBytesJ = {85, 85, -91, 1, 1, -91, -86, -86};
  public static final byte[] commandBytesK = {85, 85, -75};
  public static final byte[] commandBytesL = {85, 85, -81, 1, 1, -81, -86, -86};
  /**
   * parseResponse searches a printer reply for this three-byte marker and reads the feature
   * payload that follows it.
   */
  public static final byte[] commandBytesM = {85, 85, -65};
  public static final byte[] commandBytesN = {85, 85, -62, 1, 90, -103, -86, -86};
  public static final byte[] commandBytesO = {85, 85, 49, 1, 1, 49, -86, -86};
  public static final byte[] commandBytesP = {85, 85, 49, 1, 0, 48, -86, -86};
  public static final byte[] commandBytesQ = {85, 85, 51, 1, 1, 51, -86, -86};
  public static final byte[] commandBytesR = {85, 85, 51, 1, 0, 50, -86, -86};
  public static final byte[] commandBytesS = {85, 85, 72};
  public static final byte[] commandBytesT = {85, 85, 73};
  public static final byte[] commandBytesU = {85, 85, 76};
  public static final byte[] commandBytesV = {85, 85, -12};
  public static final byte[] commandBytesW = {85, 85, -48};
  public static final byte[] commandBytesX = {85, 85, -32};
  public static final byte[] commandBytesY = {85, 85, -36, 1, 3, -34, -86, -86};
  public static final byte[] commandBytesZ = {85, 85, -34};
  public static final byte[] commandBytesBigA = {85, 85, -35};
  public static final byte[] commandBytesBigB = {85, 85, -39};
  public static final byte[] commandBytesBigC = {85, 85, 26, 1, 1, 26, -86, -86};
  public static final byte[] commandBytesBigD = {85, 85, 27, 1, 0, 26, -86, -86};
  public static final byte[] commandBytesBigE = {85, 85, 27};
  public static final byte[] commandBytesBigF = {85, 85, 28, 1, 1, 28, -86, -86};
  public static final byte[] commandBytesBigG = {85, 85, 29, 1, 0, 28, -86, -86};
  public static final byte[] commandBytesBigH = {85, 85, 29};
  public static final byte[] commandBytesBigI = {85, 85, -36, 1, 1, -36, -86, -86};
  public static final byte[] commandBytesBigJ = {85, 85, -36, 1, 4, -39, -86, -86};
  public static final byte[] commandBytesBigK = {85, 85, 2, 1, 1, 2, -86, -86};
  public static final byte[] commandBytesBigL = {85, 85, 3, 1, 1, 3, -86, -86};
  public static final byte[] commandBytesBigM = {85, 85, -29, 1, 1, -29, -86, -86};
  public static final byte[] commandBytesBigN = {85, 85, -13, 1, 1, -13, -86, -86};
  public static final byte[] commandBytesBigO = {85, 85, -12, 1, 1, -12, -86, -86};
  public static final byte[] commandBytesBigP = {85, 85, -12, 1, 0, -11, -86, -86};
  public static final byte[] commandBytesBigQ = {85, 85, -38, 1, 1, -38, -86, -86};
  public static final byte[] commandBytesBigR = {85, 85, -48, 1, 1, -48, -86, -86};
  public static final byte[] commandBytesBigS = {85, 85, -48, 1, 0, -47, -86, -86};
  public static final byte[] commandBytesBigT = {85, 85, -60};
  public static final byte[] commandBytesBigU = {85, 85, -60, 1, 0, -59, -86, -86};
  public static final byte[] commandBytesBigV = {85, 85, 44, 1, 1, 44, -86, -86};
  public static final byte[] commandBytesBigW = {85, 85, 60, 1, 1, 60, -86, -86};
  public static final byte[] commandBytesBigX = {85, 85, 60, 1, 0, 61, -86, -86};
  public static final byte[] commandBytesBigY = {85, 85, -93, 1, 1, -93, -86, -86};
  public static final byte[] commandBytesBigZ = {85, 85, -77, 4};
  public static final byte[] commandBytesA0 = {85, 85, -77};
  public static final byte[] commandBytesB0 = {85, 85, -120};
  public static final byte[] commandBytesC0 = {85, 85, -74, 1};
  public static final byte[] commandBytesD0 = {85, 85, -37, 1};
  public static final byte[] commandBytesE0 = {85, 85, 0, 1, 1, 0, -86, -86};

  /**
   * Builds a three-item error list. For a PluginException it holds [code, message, null]; for any
   * other throwable it holds [toString(), simple class name, "Cause: …, Stacktrace: …"], the same
   * list errorToList returns.
   */
  public static ArrayList errorDetailsList(Throwable th2) {
    ArrayList arrayListOf = new ArrayList(3);
    if (th2 instanceof PluginException) {
      PluginException pluginException = (PluginException) th2;
      arrayListOf.add(pluginException.code);
      arrayListOf.add(th2.getMessage());
      arrayListOf.add(null);
    } else {
      arrayListOf.add(th2.toString());
      arrayListOf.add(th2.getClass().getSimpleName());
      arrayListOf.add("Cause: " + th2.getCause() + ", Stacktrace: " + Log.getStackTraceString(th2));
    }
    return arrayListOf;
  }

  /**
   * Always uses the generic three-item form, even for a PluginException, so a plugin error code is
   * never put in the list.
   */
  public static ArrayList errorToList(Throwable th2) {
    ArrayList arrayListOf = new ArrayList(3);
    arrayListOf.add(th2.toString());
    arrayListOf.add(th2.getClass().getSimpleName());
    arrayListOf.add("Cause: " + th2.getCause() + ", Stacktrace: " + Log.getStackTraceString(th2));
    return arrayListOf;
  }

  /**
   * Runs a suspend lambda from the start: create() binds receiver and completion, the continuation
   * is intercepted, and it is resumed with Result.INSTANCE.
   */
  public static void invokeCoroutine(Function2 function2, Completion receiver, Completion completion) {
    try {
      // The cast happens inside the try, so a function2 that is not a SuspendLambdaBase also
      // reaches the catch and fails the completion.
      Continuation d = interceptContinuation(((SuspendLambdaBase) function2).create(receiver, completion));
      ContinuationHelper.resume(Result.INSTANCE, d);
    } catch (Throwable th) {
      // The completion is first told about the failure as a Failure value, then the same throwable
      // propagates to the caller as well.
      completion.resumeWith(wrapException(th));
      throw th;
    }
  }

  /**
   * Signed bytes from -128 to -65 are unsigned 0x80–0xBF. For example (byte)0x80 = -128 gives
   * false, (byte)0xBF = -65 gives false, (byte)0xC0 = -64 gives true and 'A' = 65 gives true.
   */
  public static boolean isNonContinuationByte(byte b) {
    return b > -65;
  }

  /**
   * Returns false for a null or longer prefix, and true for an empty prefix. A null bArr throws a
   * NullPointerException.
   */
  public static boolean startsWith(byte[] bArr, byte[] bArr2) {
    if (bArr2 == null || bArr.length < bArr2.length) {
      return false;
    }
    for (int i = 0; i < bArr2.length; i++) {
      if (bArr[i] != bArr2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns an immutable one-element list. Checks.checkNotNullExpressionValue only asserts the
   * value returned by Collections.singletonList.
   */
  public static <T> List<T> singletonListOf(T obj) {
    List<T> singletonList = Collections.singletonList(obj);
    Checks.checkNotNullExpressionValue("singletonList(...)", singletonList);
    return singletonList;
  }

  /**
   * Picks the first value present in the order 4, 2, 0, 3 and falls back to 1, even for an empty
   * set. For example {0, 3} gives 0 and {5} gives 1.
   */
  public static Integer selectPreferredValue(HashSet hashSet) {
    if (hashSet.contains(4)) {
      return 4;
    }
    if (hashSet.contains(2)) {
      return 2;
    }
    if (hashSet.contains(0)) {
      return 0;
    }
    return hashSet.contains(3) ? 3 : 1;
  }

  // Keeps at most the first 127 characters.
  public static String truncate(String str) {
    // Strings of up to 127 characters come back unchanged. Longer ones are cut, so 200 characters
    // become their first 127.
    if (str.length() <= 127) {
      return str;
    }
    return str.substring(0, 127);
  }

  /**
   * Empty hook that subclasses may override; here it ignores the state.
   */
  public void onStateChanged(boolean z) {
  }

  /**
   * Default accepts every character; subclasses may narrow it.
   */
  public boolean matchesChar(char c) {
    return true;
  }

  /**
   * Empty hook that subclasses may override.
   */
  public void setEnabled(boolean z) {
  }

  /**
   * Starts function2 with obj as its receiver and returns whatever the lambda's invoke returns,
   * without resuming anything afterwards.
   */
  public static Object startCoroutine(Function2 function2, Object obj, Continuation completion) {
    SuspendLambdaBase suspendLambdaWithContext;
    Checks.checkNotNullParameter("<this>", function2);
    CoroutineContext context = completion.getContext();
    // With an empty context the completion is wrapped in a restricted lambda; any other context is
    // passed on to SuspendLambdaWithContext together with the completion.
    if (context == EmptyCoroutineContext.INSTANCE) {
      suspendLambdaWithContext = new RestrictedSuspendLambda(completion);
      // Reads the context a second time after the wrapper is built and rejects the call if it is
      // no longer EmptyCoroutineContext.
      if (completion.getContext() != EmptyCoroutineContext.INSTANCE) {
        throw new IllegalArgumentException(
            "Coroutines with restricted suspension must have EmptyCoroutineContext");
      }
    } else {
      suspendLambdaWithContext = new SuspendLambdaWithContext(completion, context);
    }
    // Verifies that function2 takes two arguments before it is called with (obj, continuation).
    FunctionMarker.checkArity(2, function2);
    return function2.invoke(obj, suspendLambdaWithContext);
  }

  /**
   * Does nothing for a successful result value; only a Failure makes it throw.
   */
  public static final void unwrapAndThrow(Object obj) {
    if (obj instanceof Failure) {
      // rethrowUnchecked throws the stored exception unchanged, so checked exceptions also escape
      // without being declared or wrapped.
      throw PluginUtils.<RuntimeException>rethrowUnchecked(((Failure) obj).exception);
    }
  }

  /**
   * Compares i3 bytes starting at bArr[i] and bArr2[i2], and a count of 0 gives true. There is no
   * bounds check, so offsets past either array throw ArrayIndexOutOfBoundsException.
   */
  public static final boolean regionMatches(int i, int i2, int i3, byte[] bArr, byte[] bArr2) {
    Checks.checkNotNullParameter("a", bArr);
    Checks.checkNotNullParameter("b", bArr2);
    // Stops at the first byte that differs.
    for (int i4 = 0; i4 < i3; i4++) {
      if (bArr[i4 + i] != bArr2[i4 + i2]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Validates a range within a buffer of size j, where j2 is the offset and j3 the byte count.
   */
  public static final void checkOffsetAndCount(long j, long j2, long j3) {
    // (j2 | j3) < 0 catches a negative offset or count in one test, because OR-ing the two values
    // keeps a set sign bit. Writing j - j2 < j3 instead of j2 + j3 > j avoids overflow. For
    // example size 10, offset 8 and count 3 gives 2 < 3, so it throws.
    if ((j2 | j3) < 0 || j2 > j || j - j2 < j3) {
      throw new ArrayIndexOutOfBoundsException(
          "size=" + j + " offset=" + j2 + " byteCount=" + j3);
    }
  }

  // Closes the stream; a failure while closing is added as suppressed to the given cause.
  public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
    // A null closeable is skipped. With no cause, a failure while closing propagates to the caller
    // unchanged.
    if (closeable != null) {
      if (cause == null) {
        closeable.close();
        return;
      }
      try {
        closeable.close();
      } catch (Throwable closeException) {
        DeviceUtils.addSuppressedCompat(cause, closeException);
      }
    }
  }

  /**
   * Checked exceptions from close() are swallowed. Runtime exceptions are rethrown, and Errors
   * pass through because only Exception is caught.
   */
  public static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (RuntimeException rethrown) {
        throw rethrown;
      } catch (Exception ignored) {
        // ignore
      }
    }
  }

  /**
   * Maps a permission code to the permissions the manifest declares for it. The result is an empty
   * list when nothing applies, including unknown codes and SDK levels that are too low, and null
   * only for the codes that break out of the switch.
   */
  public static ArrayList getRequiredPermissions(Context context, int permissionCode) {
    ArrayList result = new ArrayList<>();

    switch (permissionCode) {
      // Codes 0 and 37 both mean the calendar group; code 36 returns only WRITE_CALENDAR.
      case 0:
      case 37:
        // permission group CALENDAR
        if (hasPermission(context, result, Manifest.permission.WRITE_CALENDAR)) {
          result.add(Manifest.permission.WRITE_CALENDAR);
        }

        if (hasPermission(context, result, Manifest.permission.READ_CALENDAR)) {
          result.add(Manifest.permission.READ_CALENDAR);
        }

        return result;

      case 1:
        // permission group CAMERA
        if (hasPermission(context, result, Manifest.permission.CAMERA)) {
          result.add(Manifest.permission.CAMERA);
        }

        return result;

      case 2:
        // permission group CONTACTS
        if (hasPermission(context, result, Manifest.permission.READ_CONTACTS)) {
          result.add(Manifest.permission.READ_CONTACTS);
        }

        if (hasPermission(context, result, Manifest.permission.WRITE_CONTACTS)) {
          result.add(Manifest.permission.WRITE_CONTACTS);
        }

        if (hasPermission(context, result, Manifest.permission.GET_ACCOUNTS)) {
          result.add(Manifest.permission.GET_ACCOUNTS);
        }

        return result;

      case 3:
      case 4:
      case 5:
        // permissions group LOCATION
        if (permissionCode == 4 && Build.VERSION.SDK_INT >= 29) {
          if (hasPermission(
              context,
              result,
              Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            result.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
          }
        } else {
          if (hasPermission(context, result, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
          }

          if (hasPermission(context, result, Manifest.permission.ACCESS_FINE_LOCATION)) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
          }
        }

        return result;

      case 6:
      case 11:
      case 20:
        // Codes 6, 11 and 20 go straight to the null return at the end.
        break;

      case 7:
      case 14:
        // permission group MICROPHONE
        if (hasPermission(context, result, Manifest.permission.RECORD_AUDIO)) {
          result.add(Manifest.permission.RECORD_AUDIO);
        }

        return result;

      case 8:
        // permission group PHONE
        if (hasPermission(context, result, Manifest.permission.READ_PHONE_STATE)) {
          result.add(Manifest.permission.READ_PHONE_STATE);
        }

        // READ_PHONE_NUMBERS is checked only from API 30 upward.
        if (Build.VERSION.SDK_INT > 29) {
          if (hasPermission(context, result, Manifest.permission.READ_PHONE_NUMBERS)) {
            result.add(Manifest.permission.READ_PHONE_NUMBERS);
          }
        }

        if (hasPermission(context, result, Manifest.permission.CALL_PHONE)) {
          result.add(Manifest.permission.CALL_PHONE);
        }

        if (hasPermission(context, result, Manifest.permission.READ_CALL_LOG)) {
          result.add(Manifest.permission.READ_CALL_LOG);
        }

        if (hasPermission(context, result, Manifest.permission.WRITE_CALL_LOG)) {
          result.add(Manifest.permission.WRITE_CALL_LOG);
        }

        if (hasPermission(context, result, Manifest.permission.ADD_VOICEMAIL)) {
          result.add(Manifest.permission.ADD_VOICEMAIL);
        }

        if (hasPermission(context, result, Manifest.permission.USE_SIP)) {
          result.add(Manifest.permission.USE_SIP);
        }

        if (Build.VERSION.SDK_INT >= 26) {
          if (hasPermission(context, result, Manifest.permission.ANSWER_PHONE_CALLS)) {
            result.add(Manifest.permission.ANSWER_PHONE_CALLS);
          }
        }

        return result;

      case 9:
        // permission group PHOTOS
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.READ_MEDIA_IMAGES)) {
            result.add(Manifest.permission.READ_MEDIA_IMAGES);
          }
        }

        return result;

      case 12:
        // permission SENSORS
        if (hasPermission(context, result, Manifest.permission.BODY_SENSORS)) {
          result.add(Manifest.permission.BODY_SENSORS);
        }

        return result;

      case 13:
        // permission group SMS
        if (hasPermission(context, result, Manifest.permission.SEND_SMS)) {
          result.add(Manifest.permission.SEND_SMS);
        }

        if (hasPermission(context, result, Manifest.permission.RECEIVE_SMS)) {
          result.add(Manifest.permission.RECEIVE_SMS);
        }

        if (hasPermission(context, result, Manifest.permission.READ_SMS)) {
          result.add(Manifest.permission.READ_SMS);
        }

        if (hasPermission(context, result, Manifest.permission.RECEIVE_WAP_PUSH)) {
          result.add(Manifest.permission.RECEIVE_WAP_PUSH);
        }

        if (hasPermission(context, result, Manifest.permission.RECEIVE_MMS)) {
          result.add(Manifest.permission.RECEIVE_MMS);
        }

        return result;

      case 15:
        // permission group STORAGE
        if (hasPermission(context, result, Manifest.permission.READ_EXTERNAL_STORAGE)) {
          result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Write access is checked only below API 29, or on API 29 when the app still uses legacy
        // external storage.
        if (Build.VERSION.SDK_INT < 29
            || (Build.VERSION.SDK_INT == 29 && Environment.isExternalStorageLegacy())) {
          if (hasPermission(context, result, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
          }
        }

        return result;

      case 16:
        if (hasPermission(
            context,
            result,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
          // not a group (special access permission)
          result.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        }
        return result;

      case 17:
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.POST_NOTIFICATIONS)) {
            // not a group (notification access permission is only required from Android 13 onwards)
            result.add(Manifest.permission.POST_NOTIFICATIONS);
          }
        }
        return result;

      case 18:
        if (Build.VERSION.SDK_INT >= 29) {
          if (hasPermission(context, result, Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            result.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
          }
          return result;
        }
        // Below API 29, codes 18 and 19 also fall through to the null return, not to an empty
        // list.
        break;

      case 19:
        if (Build.VERSION.SDK_INT >= 29) {
          if (hasPermission(context, result, Manifest.permission.ACTIVITY_RECOGNITION)) {
            result.add(Manifest.permission.ACTIVITY_RECOGNITION);
          }
          return result;
        }
        break;

      case 21:
        if (hasPermission(context, result, Manifest.permission.BLUETOOTH)) {
          result.add(Manifest.permission.BLUETOOTH);
        }
        return result;

      case 22:
        if (Build.VERSION.SDK_INT >= 30) {
          if (hasPermission(context, result, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            result.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
          }
        }
        return result;

      case 23:
        if (hasPermission(context, result, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
          result.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        return result;

      case 24:
        if (hasPermission(context, result, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
          result.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        return result;

      case 27:
        if (hasPermission(context, result, Manifest.permission.ACCESS_NOTIFICATION_POLICY)) {
          result.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        }
        return result;

      case 28:
        if (Build.VERSION.SDK_INT >= 31) {
          // getLocationPermission can return fine location in place of the Bluetooth permission,
          // so the list may hold a location permission for codes 28–30.
          String locationPermission =
              getLocationPermission(context, Manifest.permission.BLUETOOTH_SCAN);
          if (locationPermission != null) {
            result.add(locationPermission);
          }
        }
        return result;

      case 29:
        if (Build.VERSION.SDK_INT >= 31) {
          String locationPermission =
              getLocationPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
          if (locationPermission != null) {
            result.add(locationPermission);
          }
        }
        return result;

      case 30:
        if (Build.VERSION.SDK_INT >= 31) {
          String locationPermission =
              getLocationPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
          if (locationPermission != null) {
            result.add(locationPermission);
          }
        }
        return result;

      case 31:
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.NEARBY_WIFI_DEVICES)) {
            result.add(Manifest.permission.NEARBY_WIFI_DEVICES);
          }
        }
        return result;
      case 32:
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.READ_MEDIA_VIDEO)) {
            result.add(Manifest.permission.READ_MEDIA_VIDEO);
          }
        }
        return result;
      case 33:
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.READ_MEDIA_AUDIO)) {
            result.add(Manifest.permission.READ_MEDIA_AUDIO);
          }
        }
        return result;
      case 34:
        if (hasPermission(context, result, Manifest.permission.SCHEDULE_EXACT_ALARM)) {
          result.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
        }
        return result;
      case 35:
        if (Build.VERSION.SDK_INT >= 33) {
          if (hasPermission(context, result, Manifest.permission.BODY_SENSORS_BACKGROUND)) {
            result.add(Manifest.permission.BODY_SENSORS_BACKGROUND);
          }
        }
        return result;
      case 36:
        if (hasPermission(context, result, Manifest.permission.WRITE_CALENDAR)) {
          result.add(Manifest.permission.WRITE_CALENDAR);
        }
        return result;
      // Codes with no case, such as 10, 25 or 26, give an empty list, not null.
      default:
        return result;
    }

    // Codes without a manifest permission on this device
    return null;
  }

  /**
   * On API 31+ it returns the alias if the manifest declares it. Otherwise, on API 29+ only fine
   * location counts, and below 29 it tries fine and then coarse; null means none is declared. For
   * example, on API 33 with BLUETOOTH_SCAN missing but ACCESS_FINE_LOCATION declared, it returns
   * ACCESS_FINE_LOCATION.
   */
  public static String getLocationPermission(Context context, String permissionAlias) {
    String permission;
    if (Build.VERSION.SDK_INT >= 31
        && hasPermission(context, null, permissionAlias)) {
      permission = permissionAlias;
    } else {
      // getRequiredPermissions calls this only on API 31+, so from there this pre-29 branch is
      // never reached.
      if (Build.VERSION.SDK_INT < 29) {
        if (hasPermission(context, null, Manifest.permission.ACCESS_FINE_LOCATION)) {
          return Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (hasPermission(context, null, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          return Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return null;
      }
      // On API 29+ coarse location alone is not enough, so the result is null.
      if (!hasPermission(context, null, Manifest.permission.ACCESS_FINE_LOCATION)) {
        return null;
      }
      permission = Manifest.permission.ACCESS_FINE_LOCATION;
    }
    return permission;
  }

  /**
   * The flag is kept in a SharedPreferences file named after the permission string. Without a
   * previous denial, a true rationale stores the flag and 0 is returned. With the flag set, the
   * rationale is inverted, so a false rationale returns 4. Every other case, including a null
   * activity, returns 0.
   */
  public static int getPermissionDeniedStatus(FlutterActivity activity, String str) {
    if (activity != null) {
      SharedPreferences sharedPreferencesH = activity.getSharedPreferences(str, 0);
      boolean zContains = sharedPreferencesH.getBoolean("sp_permission_handler_permission_was_denied_before", false);
      boolean zShouldShowRationale = DeviceUtils.shouldShowRationale(activity, str);
      // After this inversion, zShouldShowRationale means "rationale no longer shown" for a
      // permission that was denied before.
      if (zContains) {
        zShouldShowRationale = !zShouldShowRationale;
      }
      // Records the first denial, the one where the system still offers a rationale, so that later
      // calls can tell it apart.
      if (!zContains && zShouldShowRationale) {
        SharedPreferences sharedPreferencesH2 = activity.getSharedPreferences(str, 0);
        sharedPreferencesH2.edit().putBoolean("sp_permission_handler_permission_was_denied_before", true).apply();
      }
      // For example, with the flag stored and shouldShowRationale now false, the value becomes
      // true and 4 is returned.
      if (zContains && zShouldShowRationale) {
        return 4;
      }
    }
    return 0;
  }

  /**
   * Only -1 is passed on to the SharedPreferences-based check; any other value of i yields 1
   * directly.
   */
  public static int resolvePermissionState(FlutterActivity baseActivity, String str, int i) {
    return i == -1 ? getPermissionDeniedStatus(baseActivity, str) : 1;
  }

  /**
   * For an InvocationTargetException the target's own exception is surfaced: a RuntimeException is
   * thrown as is, and anything else, an Error included, is wrapped in a RuntimeException.
   */
  public static void handleReflectionError(String methodName, Exception e) {
    if (e instanceof InvocationTargetException) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }
    // Every other reflection failure is only logged at verbose level and swallowed, so the caller
    // carries on.
    Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
  }

  /**
   * True when the permission is already in arrayList or is listed in the app's requested
   * permissions. Each failure path, including a missing package or a null context, logs and
   * returns false.
   */
  public static boolean hasPermission(Context context, ArrayList arrayList, String permission) {
    // First see if the permission is already in the given list.
    try {
      if (arrayList != null) {
        for (int i = 0; i < arrayList.size(); i++) {
          if (((String) arrayList.get(i)).equals(permission)) {
            return true;
          }
        }
      }

      // The list is checked first, so a match there returns true even when context is null.
      if (context == null) {
        Log.d(
            "permissions_handler",
            "Unable to detect current Activity or App Context.");
        return false;
      }

      // Otherwise see if it's mentioned in the Manifest file.
      PackageInfo info = null;
      final PackageManager packageManager = context.getPackageManager();
      // From API 33 the flags come from FlagsHelper; older releases use the GET_PERMISSIONS flag.
      if (Build.VERSION.SDK_INT >= 33) {
        info = packageManager.getPackageInfo(
            context.getPackageName(),
            FlagsHelper.getPermissionFlags());
      } else {
        info =
            packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      }

      if (info == null) {
        Log.d(
            "permissions_handler",
            "Unable to get Package info, will not be able to determine permissions to request.");
        return false;
      }

      // If the app requests no permissions, requestedPermissions can be null; Arrays.asList then
      // throws, and the catch below turns that into false.
      final List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
      final Iterator<String> iterator = permissions.iterator();

      while (iterator.hasNext()) {
        if (iterator.next().equals(permission)) {
          return true;
        }
      }
    } catch (final Exception e) {
      Log.d("permissions_handler", "Unable to check manifest for permission: ", e);
    }

    return false;
  }

  /**
   * Returns the dispatched form of a continuation. A continuation that is not an
   * InterceptableContinuation is returned unchanged.
   */
  public static Continuation interceptContinuation(Continuation continuation) {
    Checks.checkNotNullParameter("<this>", continuation);
    InterceptableContinuation interceptable;
    if (continuation instanceof InterceptableContinuation) {
      interceptable = (InterceptableContinuation) continuation;
    } else {
      interceptable = null;
    }
    if (interceptable != null) {
      // A non-null cached value is returned directly, so the interceptor is looked up at most once
      // per continuation.
      continuation = interceptable.intercepted;
      if (continuation == null) {
        // Intercept once and cache the result on the continuation
        ContinuationInterceptorElement interceptor =
            (ContinuationInterceptorElement) interceptable.getContext().get(ContinuationInterceptorKey.INSTANCE);
        Continuation intercepted;
        if (interceptor != null) {
          // The interceptor found in the context under ContinuationInterceptorKey is cast to
          // Dispatcher and wrapped around the continuation; without one, the continuation stands
          // for itself.
          intercepted = new InterceptedContinuation((Dispatcher) interceptor, interceptable);
        } else {
          intercepted = interceptable;
        }
        // Caching the result means later calls return the same object, so resuming never wraps it
        // twice.
        interceptable.intercepted = intercepted;
        return intercepted;
      }
    }
    return continuation;
  }

  /**
   * Wraps a throwable as a result value; invokeCoroutine resumes completions with it, and
   * unwrapAndThrow throws its exception again.
   */
  public static final Failure wrapException(Throwable th) {
    Checks.checkNotNullParameter("exception", th);
    return new Failure(th);
  }

  /**
   * T is erased at runtime, so the cast does nothing and the original throwable is thrown as is.
   * The RuntimeException return type lets callers write "throw" so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
    throw (T) th;
  }

  /**
   * Returns PrinterAddress entries for bonded devices. When sParts yields no usable names, every
   * bonded device is returned; otherwise only devices matching a configured name are.
   */
  public static ArrayList findBluetoothDevices(String sParts) {
    int zero = ByteStrings.ZERO;
    ArrayList<String> devices = new ArrayList<String>();

    // Parse the configured device names, skipping duplicates
    if (sParts != null) {
      // Each part is trimmed, empty ones are dropped, and parts with the same
      // ByteStrings.toUpperSafe key keep only their first spelling.
      String[] parts = ByteStrings.splitDelimiters(sParts);
      if (parts != null && parts.length > 0) {
        HashMap<String, String> list = new HashMap<>();
        for (String part : parts) {
          String sKey = part.trim();
          if (!TextUtils.isEmpty(sKey)) {
            String sUpper = TextUtils.isEmpty(sKey) ? "" : ByteStrings.toUpperSafe(sKey);
            if (!list.containsKey(sUpper)) {
              list.put(sUpper, sKey);
              devices.add(sKey);
            }
          }
        }
      }
    }

    // Match the paired devices against the configured names
    HashSet<BluetoothDevice> set = BluetoothUtils.getFilteredBondedDevices();
    // Each matching device gives one PrinterAddress made from its category, name and address.
    ArrayList<PrinterAddress> list = new ArrayList<PrinterAddress>();
    Iterator<BluetoothDevice> setIterator = set.iterator();
    while (setIterator.hasNext()) {
      BluetoothDevice device = setIterator.next();
      // An empty name list means no filter, which is handled by the else branch.
      if (devices.size() > 0) {
        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName)) {
          // Cuts the name at its last '-', for example "P1-4A2B" becomes "P1". A dash at position
          // 0 is kept because index must be above 0.
          int index = deviceName.lastIndexOf('-');
          if (index > 0) {
            deviceName = deviceName.substring(0, index);
          }
        }
        for (int idx = 0; idx < devices.size(); idx++) {
          String deviceItem = devices.get(idx);
          // Either the cut name or the full name may match, ignoring case. A null device name
          // stays null and never matches.
          if (deviceItem.equalsIgnoreCase(deviceName) || deviceItem.equalsIgnoreCase(device.getName())) {
            list.add(new PrinterAddress(BluetoothUtils.getDeviceCategory(device.getName()), device.getName(), BluetoothUtils.getDeviceAddress(device)));
            // Stops at the first matching name, so a device is added only once even if several
            // configured names match it.
            break;
          }
        }
      } else {
        list.add(new PrinterAddress(BluetoothUtils.getDeviceCategory(device.getName()), device.getName(), BluetoothUtils.getDeviceAddress(device)));
      }
    }
    return list;
  }

  public static PrinterAddress findFirstBluetoothDevice() {
    // If the devices are already paired then get those
    HashSet<BluetoothDevice> set = BluetoothUtils.getFilteredBondedDevices();
    // HashSet iteration order is unspecified, so "first" means whichever bonded device the set
    // yields first; null comes back when none are bonded.
    if (set.size() > 0) {
      for (BluetoothDevice device : set) {
        return new PrinterAddress(BluetoothUtils.getDeviceCategory(device.getName()), device.getName(), BluetoothUtils.getDeviceAddress(device));
      }
    }
    return null;
  }

  /**
   * Maps a primitive class to its wrapper, for example int to Integer.class and void to
   * Void.class; other classes are returned as is. The KClass must be a ClassReference, or the cast
   * throws.
   */
  public static final Class toWrapperClass(KClass kClass) {
    Checks.checkNotNullParameter("<this>", kClass);
    Class<?> java = ((ClassReference) kClass).getJavaClass();
    return !java.isPrimitive() ? java : switch (java.getName()) {
      case "int" -> Integer.class;
      case "float" -> Float.class;
      case "double" -> Double.class;
      case "boolean" -> Boolean.class;
      case "byte" -> Byte.class;
      case "char" -> Character.class;
      case "long" -> Long.class;
      case "short" -> Short.class;
      case "void" -> Void.class;
      default -> java;
    };
  }

  /**
   * Reads feature entries from a printer reply. It returns null if the marker is missing or if any
   * exception occurs during parsing, even after some fields have been filled.
   */
  public static PrinterFeatures parseResponse(byte[] bytes) {
    try {
      // parse bytes as features
      int index = DeviceUtils.indexOfBytes(bytes, PluginUtils.commandBytesM);
      if (index == -1) {
        return null;
      }
      // Skips the three marker bytes; the next byte, read as unsigned from 0 to 255, is the
      // payload length.
      index += 3;
      int length = bytes[index++] & 0xFF;
      LinkedHashMap<Integer, byte[]> featureMap = new LinkedHashMap<Integer, byte[]>();
      // Caps the loop, which stops once 41 entries have been read.
      int saftyCounter = 40;
      PrinterFeatures features = new PrinterFeatures();
      // These defaults stay in place for any feature that the payload does not carry.
      features.partialRefeedSupport = "00000000";
      features.maxCompressLines = 0;
      features.sleeveSupport = "00000000";
      features.bufferLines16 = 0;
      features.imageCompressionSupport = "00000000";
      features.imageCompressionMaxBytes = 0L;
      features.localTemplateSupport = "00000000";
      features.maxLocalTemplateLabels = 0;

      // Each entry is an id byte, a size byte and size value bytes. For example, after the marker
      // the bytes 4, 1, 2, 10, 20 give length 4 and a single entry with feature 1 = {10, 20},
      // after which i reaches index + 4 and the loop ends.
      for (int i = index; i < index + length; ) {
        int featureID = bytes[i] & 0xFF;
        int featureBufferSize = bytes[i + 1] & 0xFF;
        // If the size runs past the end of the array, copyOfRange pads the value with zeros, and
        // an id or size byte past the end throws, which ends in null.
        byte[] value = Arrays.copyOfRange(bytes, i + 2, i + 2 + featureBufferSize);
        featureMap.put(featureID, value);
        PrinterFeatures.parseField(features, featureID, value);
        i = i + 2 + featureBufferSize;

        if (--saftyCounter < 0) break;
      }

      return features;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Copies assets/font/<str> to <str2>/<str> in 512-byte chunks. It returns true at end of input
   * and false on any IOException, including a missing asset or a destination that cannot be
   * created.
   */
  public static boolean copyFontAsset(
      Context context,
      String str,
      String str2) {
    AssetManager assets = context.getAssets();
    // Both streams are closed on every way out, a failed read or write included.
    try (InputStream open = assets.open("font" + File.separator + str);
        FileOutputStream fileOutputStream = new FileOutputStream(str2 + File.separator + str)) {
      byte[] bArr = new byte[512];
      while (true) {
        int i = open.read(bArr);
        if (i == -1) {
          return true;
        }
        fileOutputStream.write(bArr, 0, i);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * An int[] is widened into a new long[], while a long[] is returned as the same array. Any other
   * type, null included, gives null.
   */
  public static long[] toLongArray(Serializable serializable) {
    if (serializable instanceof int[]) {
      int[] iArr = (int[]) serializable;
      long[] jArr = new long[iArr.length];
      for (int i = 0; i < iArr.length; i++) {
        jArr[i] = iArr[i];
      }
      return jArr;
    }
    if (serializable instanceof long[]) {
      return (long[]) serializable;
    }
    return null;
  }

  /**
   * Copies until read returns -1; neither stream is flushed or closed here.
   */
  public static void copyStream(OutputStream output, InputStream input) throws IOException {
    byte[] buffer = new byte[8192];
    for (; ; ) {
      int len = input.read(buffer);

      if (len == -1) {
        break;
      }

      output.write(buffer, 0, len);
    }
  }

  /**
   * Copies exactly count bytes in chunks of at most 8192 bytes; a count of zero or less copies
   * nothing. For example, 10000 bytes go as 8192 and then 1808.
   */
  public static void copyBytes(
      Source input,
      Sink output,
      int count) throws IOException {
    byte[] buffer = new byte[8192];

    while (count > 0) {
      int bufferSize = Math.min(count, buffer.length);

      // Read data from the input stream into the buffer
      int bytesRead = input.read(buffer, 0, bufferSize);

      // A short read is not retried: any read returning fewer bytes than requested aborts with an
      // IOException, and bytes already written stay written.
      if (bytesRead != bufferSize) {
        throw new IOException(
            "Failed to copy the given amount of bytes from the inputstream to the output stream.");
      }

      count -= bytesRead;

      // Write data from the buffer to the output stream
      output.write(buffer, 0, bytesRead);
    }
  }

  /**
   * parses a LabelElement from a command map; returns null for other types
   */
  public static LabelElement parseLabelElement(Map map) {
    // Each field is read with an instanceof test, so a missing or wrongly typed value falls back
    // to the default given after the colon, never throwing.
    String type = map.get("type") instanceof String ? (String) map.get("type") : null;

    if (type != null) {
      switch (type) {
        case "text":
          double x1 = map.get("xMm") instanceof Number ? ((Number) map.get("xMm")).doubleValue() : 0.0;
          double y1 = map.get("yMm") instanceof Number ? ((Number) map.get("yMm")).doubleValue() : 0.0;
          double maxWidthMm1 = map.get("maxWidthMm") instanceof Number ? ((Number) map.get("maxWidthMm")).doubleValue() : 0.0;
          String text = map.get("text") instanceof String ? (String) map.get("text") : "";
          float textSizeSp = map.get("textSizeSp") instanceof Number ? ((Number) map.get("textSizeSp")).floatValue() : 12f;
          boolean bold = map.get("bold") instanceof Boolean ? (Boolean) map.get("bold") : false;
          float lineSpacing = map.get("lineSpacing") instanceof Number ? ((Number) map.get("lineSpacing")).floatValue() : 1.2f;
          String alignName = map.get("align") instanceof String ? (String) map.get("align") : null;
          // Any align value other than "center" or "right" gives LEFT.
          TextAlignment align = Checks.areEqual(alignName, "center") ? TextAlignment.CENTER :
              Checks.areEqual(alignName, "right") ? TextAlignment.RIGHT : TextAlignment.LEFT;
          String fontFamily = map.get("fontFamily") instanceof String ? (String) map.get("fontFamily") : null;
          // The optional text fields stay null when absent, whereas the required ones take numeric
          // defaults.
          Double relPrevBottomMm1 = map.get("relativeToPreviousBottomMm") instanceof Number ? ((Number) map.get("relativeToPreviousBottomMm")).doubleValue() : null;
          Double maxHeightMm = map.get("maxHeightMm") instanceof Number ? ((Number) map.get("maxHeightMm")).doubleValue() : null;
          Float minTextSizeSp = map.get("minTextSizeSp") instanceof Number ? ((Number) map.get("minTextSizeSp")).floatValue() : null;
          return new TextElement(x1, y1, maxWidthMm1, text, textSizeSp, bold, lineSpacing, align, fontFamily, relPrevBottomMm1, maxHeightMm, minTextSizeSp);

        case "line":
          double x2 = map.get("xMm") instanceof Number ? ((Number) map.get("xMm")).doubleValue() : 0.0;
          double y2 = map.get("yMm") instanceof Number ? ((Number) map.get("yMm")).doubleValue() : 0.0;
          double widthMm = map.get("widthMm") instanceof Number ? ((Number) map.get("widthMm")).doubleValue() : 0.0;
          double heightMm = map.get("heightMm") instanceof Number ? ((Number) map.get("heightMm")).doubleValue() : 0.0;
          return new BarElement(x2, y2, widthMm, heightMm);

        case "barcode":
          double xb = map.get("xMm") instanceof Number ? ((Number) map.get("xMm")).doubleValue() : 0.0;
          double yb = map.get("yMm") instanceof Number ? ((Number) map.get("yMm")).doubleValue() : 0.0;
          String barcodeType = map.get("barcodeType") instanceof String ? (String) map.get("barcodeType") : "CODE128";
          // A barcode's height defaults to 10 mm, while a line's heightMm defaults to 0.
          double barcodeHeightMm = map.get("heightMm") instanceof Number ? ((Number) map.get("heightMm")).doubleValue() : 10.0;
          boolean humanReadable = map.get("humanReadable") instanceof Boolean ? (Boolean) map.get("humanReadable") : false;
          String barcodeData = map.get("data") instanceof String ? (String) map.get("data") : "";
          Double relPrevBottomMmBarcode = map.get("relativeToPreviousBottomMm") instanceof Number ? ((Number) map.get("relativeToPreviousBottomMm")).doubleValue() : null;
          return new BarcodeElement(xb, yb, barcodeType, barcodeHeightMm, humanReadable, barcodeData, relPrevBottomMmBarcode);

        case "qrcode":
          double xq = map.get("xMm") instanceof Number ? ((Number) map.get("xMm")).doubleValue() : 0.0;
          double yq = map.get("yMm") instanceof Number ? ((Number) map.get("yMm")).doubleValue() : 0.0;
          // intValue truncates, so a cellWidth of 4.7 becomes 4; a missing cellWidth gives 4 and a
          // missing ecc gives "M".
          int cellWidth = map.get("cellWidth") instanceof Number ? ((Number) map.get("cellWidth")).intValue() : 4;
          String ecc = map.get("ecc") instanceof String ? (String) map.get("ecc") : "M";
          String qrData = map.get("data") instanceof String ? (String) map.get("data") : "";
          return new QrCodeElement(xq, yq, cellWidth, ecc, qrData);

        default:
          return null;
      }
    }
    return null;
  }

  /**
   * Looks up the static registerWith(FlutterEngine) method on GeneratedPluginRegistrant by
   * reflection and calls it with a null receiver.
   */
  public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
    try {
      Method registrationMethod =
          GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", FlutterEngine.class);
      registrationMethod.invoke(null, flutterEngine);
    } catch (Exception e) {
      // Any failure, whether the method is missing, inaccessible or throws, is logged twice and
      // not rethrown, so the engine keeps running without those plugins.
      Log.e(
          "GeneratedPluginsRegister",
          "Tried to automatically register plugins with FlutterEngine ("
              + flutterEngine
              + ") but could not find or invoke the GeneratedPluginRegistrant.");
      Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
    }
  }
}
