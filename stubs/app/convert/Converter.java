// Stand-in for the SDK's EEPROM reader for text-command printers (a library fragment no job reaches): called members only.
package app.convert;

public class Converter {
    public Object target;
}
