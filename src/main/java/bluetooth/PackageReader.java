/*
 * Assembles bytes from a printer connection into printer packages and text lines, and hands them
 * to the abstract onPackage and onCommand hooks. receiveByte appends each byte to a fixed
 * 1024-byte buffer. When a protocol handler is set, consumeParsed first strips status bytes and
 * ESC sequences, updating the handler's BondStateMachine. retryAfter is one timer serving both as
 * the deadline for a partial buffer and as a drop window that discards input after errors.
 */
package bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.InvalidObjectException;

import app.platform.views.ViewAdapter;
import app.dzprinter.BondStateMachine;
import app.dzprinter.PrinterParams;
import app.dzprinter.PrinterCommand;
import bluetooth.core.ByteStrings;
import bluetooth.core.ConnectionSettings;
import bluetooth.core.FlagFormatter;
import bluetooth.core.Logger;

public abstract class PackageReader
{
  public static final Logger LOG = Logger.of("Bluetooth.PackageReader");
  public final byte[] buffer = new byte[1024];
  public int bufferLength = 0;
  public ViewAdapter protocolHandler = null;
  /**
   * Zero when the buffer is empty. A positive value is the deadline for completing a partial
   * buffer, 10 s after its last byte; a negative value -t means bytes are dropped until time t.
   */
  public long retryAfter = 0L;
  
  public final void receiveByte(byte value)
  {
    long now = SystemClock.uptimeMillis();
    long deadline = retryAfter;
    // A negative value means input is ignored until its absolute time
    if (deadline != 0L) {
      if (deadline > 0L)
      {
        // At the deadline a stale partial buffer is dropped. A byte arriving within the first
        // second after the deadline is dropped too and opens a 1 s drop window, while a later byte
        // starts a fresh buffer.
        if (now >= deadline)
        {
          if (bufferLength != 0)
          {
            LOG.warn("Ignored data: " + ConnectionSettings.toHexString(bufferLength, buffer));
            bufferLength = 0;
          }
          if (now < retryAfter + 1000L)
          {
            LOG.warn("Ignored data: 0x".concat(FlagFormatter.toHex(value, false, 1)));
            retryAfter = (-(now + 1000L));
            return;
          }
        }
      }
      else if (now < -deadline)
      {
        // Each dropped byte pushes the window to 1 s from now, so input stays ignored until the
        // line has been quiet for a full second.
        LOG.warn("Ignored data: 0x".concat(FlagFormatter.toHex(value, false, 1)));
        retryAfter = (-(now + 1000L));
        return;
      }
    }
    // A full buffer is discarded together with the new byte, and a 1 s drop window starts.
    if (bufferLength >= 1024)
    {
      LOG.warn("Package exceeds max package size!");
      retryAfter = (-(now + 1000L));
      bufferLength = 0;
      return;
    }
    int index = bufferLength;
    bufferLength = (index + 1);
    buffer[index] = value;
    // While the handler stays set, consumeParsed leaves bytes only when it reports an incomplete
    // sequence, so the parsing below runs only when there is no handler.
    if ((protocolHandler == null) || ((!consumeParsed()) && (bufferLength > 0)))
    {
      byte lead = buffer[0];
      if (lead == PrinterCommand.LEADING_BYTE)
      {
        PrinterCommand command;
        try
        {
          // A null result means the package is not complete yet, so its bytes stay for the next
          // call; an InvalidObjectException discards them.
          command = PrinterCommand.parse(bufferLength, buffer);
        }
        catch (InvalidObjectException e)
        {
          LOG.warn("Invalid package: " + ConnectionSettings.toHexString(bufferLength, buffer));
          e.printStackTrace();
          retryAfter = (-(now + 1000L));
          bufferLength = 0;
          return;
        }
        if (command != null)
        {
          // Handler exceptions are printed and swallowed so one bad package does not stop reading,
          // and the buffer is cleared either way.
          try
          {
            onPackage(command);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          bufferLength = 0;
        }
      }
      else
      {
        // A text line must start with a byte from 0 to 126; as signed bytes, values from 0x80 up
        // are negative and are refused.
        if ((lead < 0) || (lead >= 127))
        {
          LOG.warn("Invalid leading byte: " + ConnectionSettings.toHexString(bufferLength, buffer));
          retryAfter = (-(now + 1000L));
          bufferLength = 0;
          return;
        }
        // NUL, CR or LF ends a text line, and a length of 1 is a bare terminator that is dropped
        // silently. For example the bytes "OK\r" form a 3-byte line that is decoded, trimmed and,
        // being non-empty, reported through onCommand.
        if ((value == 0) || (value == 13) || (value == 10))
        {
          int length = bufferLength;
          if (length > 1)
          {
            String text = ByteStrings.readCString(buffer, new FlagFormatter(0), length, null);
            if (text == null)
            {
              LOG.warn("Invalid command: " + ConnectionSettings.toHexString(bufferLength, buffer));
              retryAfter = (-(now + 1000L));
              bufferLength = 0;
              return;
            }
            String command = text.trim();
            if (!TextUtils.isEmpty(command))
            {
              LOG.debug("onReadCommand: " + command);
              try
              {
                onCommand();
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
          bufferLength = 0;
        }
      }
    }
    // Leftover bytes start or renew the 10 s completion deadline, and an empty buffer resets the
    // timer.
    if (bufferLength > 0)
    {
      retryAfter = (now + 10000L);
      return;
    }
    retryAfter = 0L;
  }
  
  /**
   * Consumes the leading status bytes handled by the protocol handler.
   * Returns true when an incomplete sequence waits for more data.
   */
  public final boolean consumeParsed()
  {
    // step is the size of the last sequence: positive to advance, -1 when a sequence is cut off at
    // the buffer end, 0 when the handler has gone.
    int position = 0;
    int step = 0;
    while (position < bufferLength)
    {
      int length = bufferLength;
      ViewAdapter handler = protocolHandler;
      if (handler == null)
      {
        step = 0;
        break;
      }
      byte code = buffer[position];
      BondStateMachine machine = (BondStateMachine)handler.target;
      if (code == -30)
      {
        machine.pendingStatus = 34;
        step = 1;
      }
      else if (code == -28)
      {
        machine.pendingStatus = 35;
        step = 1;
      }
      else if (code == 27)
      {
        // An ESC (27) sequence needs its command byte before it can be sized; without it step is
        // -1 and the whole tail waits for more data.
        int next = position + 2;
        if (next <= length)
        {
          byte command = buffer[(position + 1)];
          // Command 6 takes 4 bytes with status bits in the last one: bit 0x2 gives 34, otherwise
          // bit 0x1 or 0x10 gives 35, otherwise 0. It also sets a flag on the machine.
          if (command == 6)
          {
            if (position + 4 <= length)
            {
              byte status = buffer[(position + 3)];
              if ((status & 0x2) != 0) {
                machine.pendingStatus = 34;
              } else if (((status & 0x1) != 0) || ((status & 0x10) != 0)) {
                machine.pendingStatus = 35;
              } else {
                machine.pendingStatus = 0;
              }
              machine.setFlag(268435456);
              step = 4;
            }
            else
            {
              step = -1;
            }
          }
          else if (command == 23)
          {
            // Command 23 takes 9 bytes: bytes 2-3 give printerDPI, which is also copied into the
            // snapshot limit, and bytes 5-6 give printerWidth.
            if (position + 9 <= length)
            {
              machine.params.printerDPI = ((short)FlagFormatter.combine(buffer[next], buffer[(position + 3)]));
              StateSnapshot snapshot = machine.snapshot;
              PrinterParams params = machine.params;
              snapshot.limit = params.printerDPI;
              params.printerWidth = ((short)FlagFormatter.combine(buffer[(position + 5)], buffer[(position + 6)]));
              step = 9;
            }
            else
            {
              step = -1;
            }
          }
          else if (command == 24)
          {
            // Command 24 is length-prefixed: byte 2 holds the payload count n, and the sequence
            // takes n + 3 bytes. For example ESC 24 5 needs 8 bytes before it is skipped.
            int countIndex = position + 3;
            if (countIndex <= length)
            {
              step = buffer[next] & 0xFF;
              if (countIndex + step <= length) {
                step += 3;
              } else {
                step = -1;
              }
            }
            else
            {
              step = -1;
            }
          }
          else
          {
            // An unknown ESC command consumes only the ESC byte; its command byte is then read as
            // a code of its own.
            step = 1;
          }
        }
        else
        {
          step = -1;
        }
      }
      else
      {
        // Every other byte is consumed singly, and a few of them also set pendingStatus. So while
        // the handler is set, only an incomplete ESC sequence can remain in the buffer.
        switch (code)
        {
        case -26: 
          machine.pendingStatus = 35;
          break;
        case -25: 
          machine.pendingStatus = 35;
          break;
        case -24: 
          machine.pendingStatus = 0;
          break;
        case -23: 
          machine.pendingStatus = 12;
          break;
        default: 
          break;
        }
        step = 1;
      }
      if (step <= 0) {
        break;
      }
      position += step;
    }
    // Consumed bytes are removed by shifting the remaining bytes to the front of the buffer.
    if (position > 0)
    {
      int length = bufferLength;
      if (position < length)
      {
        ConnectionSettings.copyBytes(0, position, length, buffer, buffer);
        bufferLength -= position;
      }
      else
      {
        bufferLength = 0;
      }
    }
    // True only when the walk stopped on an incomplete ESC sequence; an empty buffer or a
    // completed walk returns false.
    return step < 0;
  }
  
  public abstract void onCommand();
  
  public abstract void onPackage(PrinterCommand command);
}
