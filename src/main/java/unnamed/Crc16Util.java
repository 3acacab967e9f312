package unnamed;

public final class Crc16Util
{
  /**
   * CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001 (40961). An empty array
   * returns 0xFFFF.
   */
  public static final int crc16(byte[] data)
  {
    int crc = 65535;

    for (int i = 0; i < data.length; ++i)
    {
      // The byte is taken unsigned, so bytes of 0x80 and above flip only the low 8 bits of crc.
      crc ^= data[i] & 0xFF;

      for (int j = 0; j < 8; ++j)
      {
	if ((crc & 1) == 1)
	{
	  crc >>>= 1;
	  crc = crc ^ 40961;
	}
	else
	{
	  crc >>>= 1;
	}
      }
    }

    return crc & 0xFFFF;
  }

  public static String shiftText(String str)
  {
    StringBuffer res = new StringBuffer();
    
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);

      // Spaces are kept; every other char is rotated by 47 within '!'..'~', for example 'A' (65)
      // becomes 'p' (112).
      if (c != ' ')
      {
	c += 47;
	c = c > '~' ? (char) (c - 94) : c;
      }
      
      res.append(c);
    }
    
    return res.toString();
  }
}
