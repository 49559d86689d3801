/*
 * Reads the reader's input stream one byte at a time on its own thread and feeds each byte to the
 * PacketReader's package reader. At end of stream or on an I/O error it stops, and it reports the
 * stop only if that reader is still the state machine's active one.
 */
package bluetooth;

import java.io.IOException;

import app.dzprinter.BondStateMachine;
import app.dzprinter.PacketReader;

public final class SocketReaderThread
  extends Thread
{
  public final SocketReader reader;
  
  public SocketReaderThread(SocketReader socketReader) {
    reader = socketReader;
  }
  
  @Override
  public final void run()
  {
    SocketReader current = reader;
    try
    {
      for (;;)
      {
        int value = current.input.read();
        if (value < 0)
        {
          SocketReader.LOG.info("read() return -1.");
          break;
        }
        ((PacketReader)current).packageReader.receiveByte((byte)value);
      }
    }
    catch (IOException e)
    {
      SocketReader.LOG.info("read() exception!");
    }
    PacketReader packetReader = (PacketReader)current;
    BondStateMachine machine = packetReader.owner;
    if (machine.isActiveReader(packetReader)) {
      machine.onReadStopped();
    }
  }
}
