/*
 * Holds one typed, identified value and serializes it into a little-endian record: two bytes of
 * id, one type byte, a four-byte length, then the payload. Each public constructor fixes the type
 * code and payload length for its Java type (1 boolean, 2 byte, 3 short, 4 int, 5 long, 6 string,
 * 7 byte array). isValid checks a type and length pair against the same table, and typeName gives
 * a readable name for each code.
 */
package unnamed;

import java.io.IOException;

public final class Chunk {
	public final int id;    // Id of the message
	public final int length;    // Length of message data...
	public final int valueType;    // Type of the value
	public final Object value;    // (optional) message data
	private Chunk(int id, int type, int length, Object value) {
		this.id = id;
		this.valueType = type;
		this.length = length;
		this.value = value;
	}
	public Chunk(int id, boolean v) {
		this(id, 1, 1, new Boolean(v));
	}
	public Chunk(int id, byte v) {
		this(id, 2, 1, new Byte(v));
	}
	public Chunk(int id, short v) {
		this(id, 3, 2, new Short(v));
	}
	public Chunk(int id, int v) {
		this(id, 4, 4, new Integer(v));
	}
	public Chunk(int id, long v) {
		this(id, 5, 8, new Long(v));
	}
	public Chunk(int id, byte[] v) {
		// v must not be null, since its length is read here; the array itself is stored, not
		// copied.
		this(id, 7, v.length, v);
	}
	/**
	 * The length is the size of the converted bytes, not the character count. If
	 * TextUtil.stringToBytes throws, length stays 0 while value still holds the string.
	 */
	public Chunk(int id, String v) {
		this.id = id;
		this.valueType = 6;
		byte[] all = null;
		try {
			all = TextUtil.stringToBytes(v);
		} catch (IOException e) {
		}
		this.length = all != null ? all.length : 0;
		this.value = v;
	}
	public static boolean isValid(int valueType, int length) {
		switch (valueType) {
			case 1: { if (length != 1) return false; break; }
			case 2: { if (length != 1) return false; break; }
			case 3: { if (length != 2) return false; break; }
			case 4: { if (length != 4) return false; break; }
			case 5: { if (length != 8) return false; break; }
			case 6:
			// Strings and byte arrays may be empty and are limited to 524288 bytes; every other
			// type needs its exact fixed size.
			case 7: { if (length < 0 || length > 524288) return false; break; }
			default: return false;
		}
		return true;
	}
	public static String typeName(int type) {
		switch (type) {
			case 1: return "Boolean";
			case 2: return "Byte";
			case 3: return "Short";
			case 4: return "Integer";
			case 5: return "Long";
			case 6: return "String";
			case 7: return "Byte Array";
			default: return "Unknown: " + type;
		}
	}
	// Converts message to byte array...
	public final byte[] toBytes() {
		// Returns null when the type is unknown or the string can't be converted; otherwise
		// returns 7 + payload bytes. Example: new Chunk(0x0102, (short) 5) yields {0x02, 0x01, 3,
		// 2, 0, 0, 0, 5, 0}.
		byte[] b = null;
		byte[] t = null;

		// Convert first to byte data
		switch (valueType) {
			case 1: {
				t = new byte[1];
				t[0] = (byte) (((Boolean) value).booleanValue() ? 1 : 0);
				break;
			}
			case 2: {
				t = new byte[1];
				t[0] = ((Byte) value).byteValue();
				break;
			}
			case 3: {
				t = new byte[2];
				// Widening keeps the sign, so the masks still pick bytes 0 and 1; for example, -2
				// gives 0xFE, 0xFF.
				long v = ((Short) value).shortValue();
				t[0] = (byte) (v & 0x000000FF);
				t[1] = (byte) ((v & 0x0000FF00) >>> 8);
				break;
			}
			case 4: {
				t = new byte[4];
				long v = ((Integer) value).intValue();
				t[0] = (byte) (v & 0x000000FF);
				t[1] = (byte) ((v & 0x0000FF00) >>> 8);
				t[2] = (byte) ((v & 0x00FF0000) >>> 16);
				t[3] = (byte) ((v & 0xFF000000) >>> 24);
				break;
			}
			case 5: {
				t = new byte[8];
				long v = ((Long) value).longValue();
				t[0] = (byte) v;
				t[1] = (byte) (v >>> 8);
				t[2] = (byte) (v >>> 16);
				t[3] = (byte) (v >>> 24);
				t[4] = (byte) (v >>> 32);
				t[5] = (byte) (v >>> 40);
				t[6] = (byte) (v >>> 48);
				t[7] = (byte) (v >>> 56);
				break;
			}
			case 6: {
				t = null;
				try {
					t = TextUtil.stringToBytes((String) value);
				} catch (Exception e) {
					System.out.println("String->bytes:" + e.toString());
					e.printStackTrace();
					t = null;
				}
				break;
			}
			case 7: {
				t = (byte[]) value;
				break;
			}
			default: {
				// For unknown types we return null data
				break;
			}
		}

		if (t != null) {
			int len = t.length;
			// The header length comes from the encoded payload, not from the length field.
			b = new byte[7 + len];
			// Only the low 16 bits of id are written.
			b[0] = (byte) id;           // id lo
			b[1] = (byte) (id >>> 8);   // id hi
			b[2] = (byte) valueType;    // type
			b[3] = (byte) (len & 0x000000FF);         // len lo
			b[4] = (byte) ((len & 0x0000FF00) >>> 8); // len mid-lo
			b[5] = (byte) ((len & 0x00FF0000) >>> 16);// len mid-hi
			b[6] = (byte) ((len & 0xFF000000) >>> 24);// len hi
			for (int i = 0; i < len; i++) {
				b[7 + i] = t[i];
			}
		}

		return b;
	}
}
