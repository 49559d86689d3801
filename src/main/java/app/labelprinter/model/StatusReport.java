/*
 * Command result holding a list of RfidParameter entries and built with the superclass value 5.
 * toString prints the inherited resultCode, then one line for each entry.
 */
package app.labelprinter.model;

import java.util.ArrayList;
import java.util.Iterator;

import app.command.CommandResult;

/***
 * 状态码具体返回内容
 */
public final class StatusReport extends CommandResult {

    /**
     * rfid参数
     */
    public ArrayList rfidParameters = new ArrayList<>();

    public StatusReport() {
        super(5);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("code:" + resultCode + "   ");
        Iterator iterator = rfidParameters.iterator();
        while (iterator.hasNext()) {
            // The list is raw, so each element is cast here; an element of any other type throws
            // ClassCastException.
            result.append(((RfidParameter) iterator.next()).toString() + "\n");
        }
        return result.toString();
    }
}
