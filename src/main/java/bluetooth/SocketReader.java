package bluetooth;

import java.io.InputStream;

import bluetooth.core.Logger;

/**
 * 蓝牙应答数据接收器
 */
public abstract class SocketReader
{
  public static final Logger LOG = Logger.of("Bluetooth.SocketReader");
  
  /** 数据输入流 */
  public final InputStream input;
  
  /**
   * 启动流读取线程以进行指定流的数据获取
   * @param stream 待读取数据的流
   */
  public SocketReader(InputStream stream)
  {
    input = stream;
  }

  /**
   * Starts the reading thread; a subclass calls it once its constructor has set its fields, since
   * the thread treats this object as a PacketReader.
   */
  public final void startReading()
  {
    Thread thread = new SocketReaderThread(this);
    // Priority 8 is above the default of 5.
    thread.setPriority(8);
    thread.start();
  }
}
