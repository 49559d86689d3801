/*
 * Builds a table sized by ApiLevelMapper.values(5) whose entries 1 to 4 hold their own index; all
 * other entries stay 0, which getDeviceCategory maps to 0.
 */
package bluetooth;

import mapping.ApiLevelMapper;

public abstract class ResultCodeMap
{
  public static final int[] resultCodes;
  
  static
  {
    int[] codes = new int[ApiLevelMapper.values(5).length];
    resultCodes = codes;
    try
    {
      codes[1] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      codes[2] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      codes[3] = 3;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      codes[4] = 4;
    }
    catch (NoSuchFieldError e) {}
  }
}
