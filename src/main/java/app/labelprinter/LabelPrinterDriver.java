/*
 * Writes text commands to the connection of a PrinterModel. onStatus sends a capped value, execute
 * reads four hex digits from the reply and maps them through MediaTypes, and onError picks a
 * letter for a media command.
 */
package app.labelprinter;

import address.MediaTypes;

import java.io.IOException;

public final class LabelPrinterDriver implements ResponseListener, ProtocolStep {
    public final PrinterModel link;

    public LabelPrinterDriver(PrinterModel link) {
        this.link = link;
    }

    @Override
    public void onStatus(int buf) throws IOException {
        // Values over 30 are capped, so 45 is sent as ~SD30.
        if (buf > 30) buf = 30;
        this.link.connection.write(String.format("~SD%d\r\n", buf));
    }

    @Override
    public int execute() throws IOException {
        String statusCommand = new String("~~WN00@eep,r,0D,0,1~");
        BluetoothConnection bc = this.link.connection;
        // Bytes already waiting are read and dropped, so the line read below is the reply to this
        // query.
        int length = bc.input.available();
        byte[] resp;
        if (length > 0) {
            resp = new byte[length];
            bc.input.read(resp);
        }
        bc.write(statusCommand);
        bc.write("\r\n");

        resp = new byte[1024];
        length = bc.readLine(resp);
        // An empty or failed read ends with IllegalArgumentException.
        if (length <= 0) {
            throw new IllegalArgumentException();
        }
        byte[] shifted = new byte[4];
        // Four hex digits start six bytes before the end, so a 10-byte reply gives bytes 4 to 7.
        // Shorter replies use the first four bytes.
        if (length > 6) {
            System.arraycopy(resp, length - 6, shifted, 0, 4);
        } else {
            System.arraycopy(resp, 0, shifted, 0, 4);
        }
        int status = Integer.valueOf(new String(shifted), 16);
        // 将他的 16进制内存单元数据转10，对应内容枚举的单元内容
        return MediaTypes.values()[status];
    }

    @Override
    public void onError(int buf) throws IOException {
        BluetoothConnection connection = this.link.connection;
        char idx = 'M';
        // 1 selects N, 3 selects W, and any other value keeps M.
        switch (buf) {
            case 1:
                idx = 'N';
                break;
            case 3:
                idx = 'W';
                break;
        }
        connection.write(String.format("^XA^JSA^MN%c^XZ\r\n", idx & 0xff));
    }
}
