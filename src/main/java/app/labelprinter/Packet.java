/*
 * Plain holder that pairs one status byte with a data byte array.
 */
package app.labelprinter;

public final class Packet {
    public byte status;
    public byte[] data;
}
