package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of the current language. Each language is a UTF-8 resource /lang/LOCALE.txt of
 * key=value lines; "\n" in a value is a line break, lines starting with # are comments. Texts
 * drawn with the bitmap fonts are written in capitals there.
 */
public final class Strings {
    private static final String DEFAULT_LOCALE = "en";
    private static Hashtable texts = new Hashtable();

    private Strings() {
    }

    /**
     * Loads the texts of locale ("en" or "ru"); an unknown locale falls back to English.
     */
    public static void applyLocale(GameLogic game, String locale) {
        Hashtable table = load(game, locale);
        // Null means the resource is missing or could not be read.
        if (table == null) {
            table = load(game, DEFAULT_LOCALE);
        }
        // If English is missing too, the previous texts stay and get still returns keys for the
        // rest.
        if (table != null) {
            texts = table;
        }
    }

    /**
     * Returns the text for key, or the key itself when the language has no such text.
     */
    public static String get(String key) {
        String text = (String) texts.get(key);
        // Returning the key shows a missing text as its key, never as null.
        return text != null ? text : key;
    }

    private static Hashtable load(GameLogic game, String locale) {
        InputStream in = game.getClass().getResourceAsStream("/lang/" + locale + ".txt");
        if (in == null) {
            return null;
        }
        Hashtable table = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[256];
            StringBuffer line = new StringBuffer();
            int count;
            // read gives -1 only at the end; a read of zero characters just loops again.
            while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
                for (int i = 0; i < count; i++) {
                    char c = buffer[i];
                    if (c == '\n') {
                        addLine(table, line.toString());
                        line.setLength(0);
                    } else if (c != '\r' && c != '\uFEFF') {
                        line.append(c);
                    }
                }
            }
            // The last line counts even without a final newline.
            addLine(table, line.toString());
            reader.close();
        } catch (IOException e) {
            ErrorAlert.show("Strings: can't read " + locale + ": " + e.toString());
            return null;
        }
        return table;
    }

    private static void addLine(Hashtable table, String line) {
        int separator = line.indexOf('=');
        // Testing the separator first keeps charAt(0) in range for an empty line; it also skips
        // lines with an empty key.
        if (separator <= 0 || line.charAt(0) == '#') {
            return;
        }
        // Only the key is trimmed, so spaces after '=' stay part of the text.
        table.put(line.substring(0, separator).trim(), unescape(line.substring(separator + 1)));
    }

    // "\n" becomes a line break, and a backslash before any other character keeps that character.
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuffer text = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash as the last character is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            text.append(c);
        }
        return text.toString();
    }
}
