package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Small helpers: random numbers, centring, UTF-8 text encoding, length-prefixed strings in data
 * streams, nick and password checks, and time stamps.
 */
public final class TextUtil {
    private static final String NAME_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();

    private TextUtil() {
    }

    /**
     * Returns a uniform random number from 0 to max, both included.
     */
    public static int randomUpTo(int max) {
        // max must be 0 or more: nextInt throws on a bound of 0 or less, which Integer.MAX_VALUE +
        // 1 also becomes. randomUpTo(5) gives 0 to 5.
        return random.nextInt(max + 1);
    }

    /**
     * Offset that centres the smaller of two sizes in the larger one; the order does not matter.
     */
    public static int centerOffset(int size1, int size2) {
        // Sizes 128 and 40 give 44; an odd difference rounds down, so 128 and 41 give 43.
        return Math.abs(size1 - size2) / 2;
    }

    public static byte[] stringToBytes(String text) throws IOException {
        return text.getBytes("UTF-8");
    }

    /**
     * An empty RMS record reads as null and gives an empty string.
     */
    public static String bytesToString(byte[] data) throws IOException {
        if (data == null) {
            return "";
        }
        return new String(data, "UTF-8");
    }

    public static byte[] intToBytes(int value) {
        // Big-endian, as DataOutputStream.writeInt writes it; 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Reads the four bytes written by intToBytes; missing or short data gives 0.
     */
    public static int bytesToInt(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        // The masks stop negative bytes from sign-extending; bytes after the fourth are ignored.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /**
     * Writes an int byte count, then the UTF-8 bytes of the text.
     */
    public static void writeString(DataOutput output, String text) throws IOException {
        byte[] data = stringToBytes(text);
        // The count is of UTF-8 bytes, not characters; a Cyrillic letter takes two.
        output.writeInt(data.length);
        output.write(data);
    }

    public static String readString(DataInput input) throws IOException {
        int length = input.readInt();
        // A negative length is rejected before the array is made; a short stream makes readFully
        // throw EOFException.
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] data = new byte[length];
        input.readFully(data);
        // data is never null here, so a zero length gives "".
        return bytesToString(data);
    }

    /**
     * Nicks and passwords: at least one character, Latin letters and digits only.
     */
    public static boolean isValid(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Only ASCII letters and digits pass, so Cyrillic letters are rejected.
            if (NAME_CHARS.indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A password is unsafe when it is shorter than 4 characters, repeats one character, or
     * contains the nick.
     */
    public static boolean isUnsafePassword(String password, String name) {
        // password and name must not be null.
        if (password.length() < 4) {
            return true;
        }
        boolean sameChars = true;
        for (int i = 1; i < password.length(); i++) {
            if (password.charAt(i) != password.charAt(0)) {
                sameChars = false;
                break;
            }
        }
        // Case-insensitive; an empty nick is skipped because every string contains "".
        return sameChars || (name.length() > 0 && password.toUpperCase().indexOf(name.toUpperCase()) >= 0);
    }

    /**
     * Six random lower-case letters and digits, which isValid accepts and isUnsafePassword does
     * not reject.
     */
    public static String generatePassword() {
        // The ten digits plus the 26 lower-case letters, 36 characters.
        String chars = NAME_CHARS.substring(0, 10) + NAME_CHARS.substring(36);
        String password;
        do {
            StringBuffer buffer = new StringBuffer(6);
            for (int i = 0; i < 6; i++) {
                buffer.append(chars.charAt(randomUpTo(chars.length() - 1)));
            }
            password = buffer.toString();
        } while (isUnsafePassword(password, ""));
        return password;
    }

    /**
     * Local time of day as HH:MM.
     */
    public static String formatTime(long millis) {
        Calendar calendar = calendarAt(millis);
        return twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
    }

    /**
     * Local date and time as DD.MM.YY HH:MM, e.g. the name of a save slot.
     */
    public static String timestamp(long millis) {
        Calendar calendar = calendarAt(millis);
        // Calendar months count from 0, hence +1; YEAR % 100 keeps two digits.
        return twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(calendar.get(Calendar.MONTH) + 1)
                + "." + twoDigits(calendar.get(Calendar.YEAR) % 100) + " " + formatTime(millis);
    }

    private static Calendar calendarAt(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        return calendar;
    }

    private static String twoDigits(int value) {
        // 7 gives "07".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
