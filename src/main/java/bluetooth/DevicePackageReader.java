/*
 * Forwards decoded printer packages to the owning PacketReader's BondStateMachine, but only while
 * that PacketReader is the machine's active reader. Text commands only trigger an active-reader
 * check.
 */
package bluetooth;

import app.dzprinter.BondStateMachine;
import app.dzprinter.PacketReader;
import app.dzprinter.PrinterCommand;

public final class DevicePackageReader
  extends PackageReader
{
  public final PacketReader owner;
  
  public DevicePackageReader(PacketReader packetReader) {
    super();owner = packetReader;
  }
  
  @Override
  public final void onCommand()
  {
    owner.owner.isActiveReader(owner);
  }
  
  @Override
  public final void onPackage(PrinterCommand command)
  {
    PacketReader reader = owner;
    BondStateMachine machine = reader.owner;
    if (machine.isActiveReader(reader)) {
      machine.handlePackage(command);
    }
  }
}
