/*
 * Recognizes printer devices by their Bluetooth names and wraps several Android Bluetooth calls so
 * they fail quietly. classifyDeviceName is the core: it checks an optional set of known names from
 * a string resource, then validates the serial after the last dash. That check covers a pattern,
 * an optional letter prefix approved by isAllowedName, and a check character, and it derives a
 * model code and optional snapshot settings. getFilteredBondedDevices and getDeviceCategory build
 * on that classification. The known-name set and the prefix rules are built lazily from string
 * resources and shared through static fields. The other helpers catch platform failures and return
 * null or do nothing instead of throwing.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import mapping.ApiLevelMapper;
import app.permissions.PluginUtils;
import app.dzprinter.BondStateMachine;
import app.dzprinter.PrinterAddress;
import app.resources.ResourceStrings;
import bluetooth.core.ByteStrings;
import bluetooth.core.Logger;

public abstract class BluetoothUtils
{
  public static final Logger LOG = Logger.of("Bluetooth.Utils");
  
  public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  
  /**
   * Upper-cased names taken from a string resource, built on the first classification while
   * useKnownNames is set. It stays null until then, and only its keys matter because every value
   * is TRUE.
   */
  public static HashMap knownNames = null;
  /**
   * Prefix rules keyed by upper-cased text, where TRUE allows a prefix and FALSE forbids it. The
   * field is volatile and assigned only after the map is complete, so a thread that sees it
   * non-null also sees hasPositiveRules as set during the build.
   */
  public static volatile HashMap nameRules = null;
  /**
   * True when at least one rule allows a prefix; in that case a prefix missing from nameRules is
   * refused.
   */
  public static boolean hasPositiveRules = false;
  
  /**
   * Returns 1 for an unrecognized name, 2 for a known name, or 3, 4 or 5 from the model digits of
   * a validated serial. When snapshot is non-null, a validated serial also sets its limit and bit
   * 0x1000 of its flags.
   */
  public static int classifyDeviceName(String name, StateSnapshot snapshot)
  {
    if (TextUtils.isEmpty(name)) {
      return 1;
    }
    if (BondStateMachine.useKnownNames)
    {
      if (knownNames == null) {
        // The set is filled in a local map and published in one assignment, so other threads never
        // see it half built; a thread arriving at the same moment simply builds it again.
        synchronized (BluetoothUtils.class)
        {
          HashMap names = new HashMap();
          String[] entries = ByteStrings.splitDelimiters(ResourceStrings.getStringResource(2132082708));
          if (entries != null)
          {
            for (String entry : entries)
            {
              if (entry == null) {
                entry = "";
              }
              String trimmed = entry.trim();
              if (!TextUtils.isEmpty(trimmed)) {
                names.put(ByteStrings.toUpperSafe(trimmed), Boolean.TRUE);
              }
            }
          }
          knownNames = names;
        }
      }
      // Both sides are upper-cased, so the known-name match ignores case.
      if ((knownNames.containsKey(ByteStrings.toUpperSafe(name))) && (isAllowedName(""))) {
        return 2;
      }
    }
    int dash = name.lastIndexOf('-');
    // Requires a dash that is not the first character and at least 8 characters after it; names
    // without such a suffix fall through to 1.
    if ((dash > 0) && (dash + 8 < name.length()))
    {
      String serial = name.substring(dash + 1);
      // Allows up to two leading letters, then 4-5 digits, 2-3 digits or letters and two final
      // digits, so the shortest accepted serial is 8 characters.
      if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", serial)) {
        return 1;
      }
      // Taken before the prefix is stripped, so any letter prefix makes it false and selects the
      // character-code branch of the check below.
      boolean digitsOnly = TextUtils.isDigitsOnly(serial);
      String prefix = "";
      int sum;
      // The pattern puts letters only at the front, so a letter at index 1 means a two-letter
      // prefix and a letter at index 0 alone means a one-letter prefix. The prefix adds a weighted
      // sum of its character codes to the check.
      if (!Character.isDigit(serial.charAt(1)))
      {
        prefix = serial.substring(0, 2);
        serial = serial.substring(2);
        sum = prefix.charAt(0) * 11 + prefix.charAt(1) * 13;
      }
      else if (!Character.isDigit(serial.charAt(0)))
      {
        prefix = serial.substring(0, 1);
        serial = serial.substring(1);
        sum = prefix.charAt(0) * 17;
      }
      else {
        sum = 0;
      }
      // Also rejects a prefix that isAllowedName refuses; an empty prefix is refused whenever any
      // name rule exists.
      if ((serial.length() < 8) || (!isAllowedName(prefix))) {
        return 1;
      }
      // The fourth character of the serial is a check digit
      if ((!digitsOnly) || (serial.length() >= 9) || (serial.charAt(3) != '0'))
      {
        int check;
        // Digits are weighted by value and other serials by character code: weights 2, 3 and 5 at
        // positions 0-2, then 7 and 9 alternating from position 4. For example "12345678" gives
        // 2+6+15+35+54+49+72 = 233, so table index 3 is compared with the '4'.
        if (digitsOnly)
        {
          check = sum + ((serial.charAt(0) - '0') << 1);
          check += (serial.charAt(1) - '0') * 3;
          check += (serial.charAt(2) - '0') * 5;
          for (int index = 4; index < serial.length(); index++) {
            check += (serial.charAt(index) - '0') * ((index & 0x1) == 0 ? 7 : 9);
          }
        }
        else
        {
          check = sum + (serial.charAt(0) << 1);
          check += serial.charAt(1) * 3;
          check += serial.charAt(2) * 5;
          for (int index = 4; index < serial.length(); index++) {
            check += serial.charAt(index) * ((index & 0x1) == 0 ? 7 : 9);
          }
        }
        if ("5682904137".charAt(check % 10) != serial.charAt(3)) {
          return 1;
        }
      }
      // Positions 1-2 of the stripped serial are digits by the pattern, so parseInt cannot fail
      // here. Values 00-19 give 3, 20-39 give 5, 40-59 give 4, and anything higher rejects the
      // name.
      int model = Integer.parseInt(serial.substring(1, 3)) / 20;
      int result;
      if (model != 0)
      {
        if (model != 1)
        {
          if (model != 2) {
            return 1;
          }
          result = 4;
        }
        else
        {
          result = 5;
        }
      }
      else {
        result = 3;
      }
      if (snapshot != null) {
        // A digit at position 4 of a serial of 9 or more characters sets both values: 5-9 sets bit
        // 0x1000, and the digit modulo 5 picks the limit. For example 7 sets the bit and 7 % 5 = 2
        // gives 203.
        if ((serial.length() >= 9) && (Character.isDigit(serial.charAt(4))))
        {
          int digit = serial.charAt(4) - '0';
          int flags = snapshot.flags;
          snapshot.flags = (short) (digit >= 5 ? flags | 0x1000 : flags & 0xFFFFEFFF);
          switch (digit % 5)
          {
          case 0: 
            snapshot.limit = 360;
            break;
          case 1: 
            snapshot.limit = 180;
            break;
          case 2: 
            snapshot.limit = 203;
            break;
          case 3: 
            snapshot.limit = 300;
            break;
          case 4: 
            snapshot.limit = 600;
            break;
          default: 
            break;
          }
        }
        else
        {
          // Without that digit the bit is cleared, and the limit depends only on whether a letter
          // prefix was stripped.
          snapshot.flags &= 0xFFFFEFFF;
          if (TextUtils.isEmpty(prefix))
          {
            snapshot.limit = 203;
          }
          else
          {
            snapshot.limit = 300;
          }
        }
      }
      return result;
    }
    return 1;
  }
  
  /**
   * Returns null for a null adapter, or when the platform rejects the address (for example a
   * malformed one); the failure is logged instead of thrown.
   */
  public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address)
  {
    if (adapter == null) {
      return null;
    }
    try
    {
      return adapter.getRemoteDevice(address);
    }
    catch (Throwable e)
    {
      Object[] args = { address, e.toString() };
      LOG.warn("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", args);
      return null;
    }
  }
  
  public static String getDeviceAddress(BluetoothDevice device)
  {
    if (device == null) {
      return null;
    }
    try
    {
      // The address is upper-cased; any failure is printed and yields null.
      String address = ByteStrings.toUpperSafe(device.getAddress());
      return address;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Returns the bonded devices whose names classify as anything other than 1. A missing adapter, a
   * failed query or a null set gives an empty result, and null entries are skipped.
   */
  public static HashSet getFilteredBondedDevices()
  {
    Set<BluetoothDevice> bondedDevices = null;
    try
    {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
        bondedDevices = adapter.getBondedDevices();
      } else {
        bondedDevices = new HashSet<BluetoothDevice>();
      }
    }
    catch (Throwable e)
    {
      Object[] args = { e.toString() };
      LOG.warn("BluetoothUtils.getBondedDevices() failed for %s", args);
      bondedDevices = new HashSet<BluetoothDevice>();
    }
    HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
    if (bondedDevices != null) {
      for (BluetoothDevice device : bondedDevices)
      {
        int category;
        if (device == null) {
          category = 1;
        } else {
          category = classifyDeviceName(device.getName(), null);
        }
        if (category != 1) {
          devices.add(device);
        }
      }
    }
    return devices;
  }
  
  /**
   * Sets a pairing PIN by calling the device's setPin(byte[]) method through reflection with the
   * PIN's UTF-8 bytes. The boolean result is discarded, and every failure, including a null pin,
   * is swallowed.
   */
  public static void setDevicePin(BluetoothDevice device, String pin)
  {
    try
    {
      byte[] bytes = pin.getBytes("UTF-8");
      try
      {
        ((Boolean)device.getClass().getMethod("setPin", byte[].class).invoke(device, new Object[] { bytes })).booleanValue();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    catch (Throwable e) {}
  }
  
  /**
   * Closes the input stream, the output stream and then the socket, each in its own try so that
   * one failure does not skip the rest; null is ignored.
   */
  public static void closeSocket(BluetoothSocket socket)
  {
    if (socket == null) {
      return;
    }
    try
    {
      socket.getInputStream().close();
    }
    catch (Throwable e) {}
    try
    {
      socket.getOutputStream().close();
    }
    catch (Throwable e) {}
    try
    {
      socket.close();
    }
    catch (Throwable e) {}
  }
  
  /**
   * Maps the classification through ApiLevelMapper.ordinal and ResultCodeMap. Codes 1 and 2 give
   * 1, 3 gives 2 and 4 gives 3; any other table entry, which stays 0, gives 0.
   */
  public static int getDeviceCategory(String name)
  {
    switch (ResultCodeMap.resultCodes[ApiLevelMapper.ordinal(classifyDeviceName(name, null))])
    {
    case 1: 
    case 2: 
      return 1;
    case 3: 
      return 2;
    case 4: 
      return 3;
    default: 
      return 0;
    }
  }
  
  /**
   * Searches the devices returned by PluginUtils.findBluetoothDevices; an empty query returns
   * null.
   */
  public static PrinterAddress findDevice(String query)
  {
    PrinterAddress found = null;
    ArrayList<PrinterAddress> devices = PluginUtils.findBluetoothDevices(null);
    if (!TextUtils.isEmpty(query))
    {
      // Without a colon the query is a list of device names rather than a MAC address
      if (query.indexOf(':') <= 0)
      {
        // A part matches a device whose shown name equals it ignoring case, or equals that name
        // with its last dash suffix removed, so "printer" matches "Printer-AB12". The break ends
        // only the device loop, so a later matching part replaces an earlier result.
        for (String part : ByteStrings.splitDelimiters(query))
        {
          if (!TextUtils.isEmpty(part))
          {
            for (PrinterAddress address : devices)
            {
              if (!part.equalsIgnoreCase(address.shownName))
              {
                String shownName = address.shownName;
                if (!TextUtils.isEmpty(shownName))
                {
                  int dash = shownName.lastIndexOf('-');
                  if (dash > 0) {
                    shownName = shownName.substring(0, dash);
                  }
                }
                if (!part.equalsIgnoreCase(shownName)) {
                  continue;
                }
              }
              found = address;
              break;
            }
          }
        }
        return found;
      }
      // A query with a colon after its first character is compared with MAC addresses, ignoring
      // case, and the first hit is returned.
      for (PrinterAddress address : devices)
      {
        if (query.equalsIgnoreCase(address.macAddress)) {
          return address;
        }
      }
    }
    return null;
  }
  
  /**
   * Parses the rules resource once: "+X" and a bare "X" allow X, "-X" forbids X, all upper-cased.
   * With no rules every prefix is allowed. Otherwise an empty prefix is refused, "D" and "O" are
   * always allowed, a listed prefix gets its rule, and an unlisted one is allowed only if no rule
   * allows anything. For example "+AB" with "-CD" refuses EF, while "-CD" alone allows it.
   */
  public static boolean isAllowedName(String prefix)
  {
    if (nameRules == null)
    {
      String rulesText = ResourceStrings.getStringResource(2132082711);
      synchronized (BluetoothUtils.class)
      {
        // Built once: a caller that waited here finds the rules another caller has just built.
        if (nameRules == null)
        {
          HashMap rules = new HashMap();
          // Reset before parsing; it only takes effect for readers once nameRules is published at
          // the end of this block.
          hasPositiveRules = false;
          String[] entries = ByteStrings.splitDelimiters(rulesText);
          if (entries != null)
          {
            for (String entry : entries)
            {
              if (entry == null) {
                entry = "";
              }
              String rule = ByteStrings.toUpperSafe(entry.trim());
              if (!TextUtils.isEmpty(rule)) {
                switch (rule.charAt(0))
                {
                case '+': 
                {
                  // A sign with nothing after it adds no rule, while a bare entry keeps its whole
                  // text as an allowing rule.
                  String value = rule.substring(1).trim();
                  if (!TextUtils.isEmpty(value))
                  {
                    rules.put(value, Boolean.TRUE);
                    hasPositiveRules = true;
                  }
                  break;
                }
                case '-': 
                {
                  String value = rule.substring(1).trim();
                  if (!TextUtils.isEmpty(value)) {
                    rules.put(value, Boolean.FALSE);
                  }
                  break;
                }
                default: 
                  rules.put(rule, Boolean.TRUE);
                  hasPositiveRules = true;
                  break;
                }
              }
            }
          }
          nameRules = rules;
        }
      }
    }
    if (!nameRules.isEmpty())
    {
      if (!TextUtils.isEmpty(prefix))
      {
        if ("D".equals(prefix)) {
          return true;
        }
        if ("O".equals(prefix)) {
          return true;
        }
        if (nameRules.containsKey(prefix)) {
          return ((Boolean)nameRules.get(prefix)).booleanValue();
        }
        if (!hasPositiveRules) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
