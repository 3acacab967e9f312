/*
 * Keeps the settings in the record store ab2_sett, one setting per record, and opens and closes
 * the store around each read or write. openStore fills an empty store with defaults, and it
 * rebuilds the store with defaults when record 1 does not hold version 2 or cannot be read. Flags
 * are stored as the byte values[0] for true or values[1] for false, and numbers as one byte. The
 * public setting getters and setters catch exceptions and return or ignore a fallback. readShort
 * and writeShort store two-byte values in any store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore implements Layout {
   /**
    * Indexes 0 and 1 are the bytes written for a true or false flag; 2, 3 and 4 hold volume, mode
    * and difficulty. setValue overwrites indexes 2 to 4 in place.
    */
   private static final byte[] values = new byte[]{84, 70, 3, 0, 0};
   private static byte[] localeBytes = null;
   private static RecordStore store = null;

   private static void openStore() throws RecordStoreException, Exception {
      if(store == null) {
         store = RecordStore.openRecordStore("ab2_sett", true);
      }

      // A fresh store has no records, so defaults are written before the version check to make
      // sure record 1 exists.
      if(store.getNumRecords() == 0) {
         writeDefaults();
      }

      // A wrong version and a failed read are handled the same way. closeStore comes first because
      // a record store can be deleted only when it is closed.
      try {
         if(readVersion(store) != 2) {
            closeStore();
            RecordStore.deleteRecordStore("ab2_sett");
            store = RecordStore.openRecordStore("ab2_sett", true);
            writeDefaults();
         }

      } catch (Exception ex) {
         closeStore();
         RecordStore.deleteRecordStore("ab2_sett");
         store = RecordStore.openRecordStore("ab2_sett", true);
         writeDefaults();
      }
   }

   private static void closeStore() throws RecordStoreException {
      if(store != null) {
         store.closeRecordStore();
         store = null;
      }

   }

   // Records: 1 version, 2 flag, 3 volume, 4 locale, 5 difficulty, 6 mode, 7 flag.
   private static void writeDefaults() throws Exception {
      // Adds record 1 holding 2, the version openStore checks for. The adds must keep this order,
      // because a fresh store gives record IDs in sequence from 1.
      writeFlag(store, 2, false);
      store.addRecord(values, 0, 1);
      store.addRecord(values, 2, 1);
      localeBytes = defaultLocale();
      store.addRecord(localeBytes, 0, localeBytes.length);
      store.addRecord(values, 4, 1);
      store.addRecord(values, 3, 1);
      store.addRecord(values, 0, 1);
   }

   private static byte[] defaultLocale() {
      // Takes the first two characters of the platform locale, so "en-US" becomes "en"; without
      // the property it uses "ru".
      String locale = System.getProperty("microedition.locale");
      if(locale != null) {
         locale = locale.substring(0, 2);
      } else {
         locale = "ru";
      }

      return locale.getBytes();
   }

   public static boolean isVibraEnabled() {
      try {
         // True only when record 2 holds the values[0] byte; the fallback value 1 from getValue
         // reads as false.
         return getValue(2) == values[0];
      } catch (Exception ex) {
         return false;
      }
   }

   public static boolean isLoginMode() {
      try {
         return getValue(7) == values[0];
      } catch (Exception ex) {
         return false;
      }
   }

   public static int getVolume() {
      try {
         return getValue(3);
      } catch (Exception ex) {
         return 0;
      }
   }

   public static String getLocale() {
      String locale = "ru";

      try {
         openStore();
         // Record 4 holds the raw locale bytes; an empty record keeps the "ru" default.
         byte[] record = store.getRecord(4);
         if(record != null && record.length > 0) {
            locale = new String(record);
         }

         closeStore();
         return locale;
      } catch (RecordStoreException ex) {
         return locale;
      } catch (Exception ex) {
         return locale;
      } catch (Throwable ex) {
         return locale;
      }
   }

   public static void setVibraEnabled(boolean enabled) {
      try {
         setValue(2, enabled, 1);
      } catch (Exception ex) {
         ;
      }

   }

   public static void setLoginMode(boolean enabled) {
      try {
         setValue(7, enabled, 1);
      } catch (Exception ex) {
         ;
      }

   }

   public static void setVolume(int volume) {
      try {
         setValue(3, false, volume);
      } catch (Exception ex) {
         ;
      }

   }

   public static void setLocale(String locale) {
      try {
         openStore();
         byte[] bytes = locale.getBytes();
         store.setRecord(4, bytes, 0, bytes.length);
         closeStore();
      } catch (RecordStoreException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }

   public static int getDifficulty() {
      try {
         return getValue(5);
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public static int getMode() {
      try {
         return getValue(6);
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public static void setDifficulty(int difficulty) {
      try {
         setValue(5, false, difficulty);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static void setMode(int mode) {
      try {
         setValue(6, false, mode);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * For flags (ids 2 and 7), flag picks values[0] or values[1] and value is ignored. For ids 3, 5
    * and 6, flag is ignored and value is cast to a byte, so 257 is stored as 1.
    */
   private static void setValue(int id, boolean flag, int value) throws RecordStoreException, Exception {
      openStore();
      switch(id) {
      case 2:
      case 7:
         if(flag) {
            store.setRecord(id, values, 0, 1);
         } else {
            store.setRecord(id, values, 1, 1);
         }
         break;
      case 3:
         values[2] = (byte)value;
         store.setRecord(id, values, 2, 1);
         break;
      case 5:
         values[4] = (byte)value;
         store.setRecord(id, values, 4, 1);
         break;
      case 6:
         values[3] = (byte)value;
         store.setRecord(id, values, 3, 1);
         break;
      default:
         closeStore();
         throw new IllegalArgumentException("SettingsStore.setValue invalid id: " + id);
      }

      closeStore();
   }

   /**
    * Returns the record's single byte as a signed value, or 1 when the record is null or not
    * exactly one byte long. Other ids throw after the store is closed.
    */
   private static int getValue(int id) throws RecordStoreException, Exception {
      openStore();
      byte value = 1;
      switch(id) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
         byte[] record = store.getRecord(id);
         if(record != null && record.length == 1) {
            value = record[0];
         }

         closeStore();
         return value;
      default:
         closeStore();
         throw new IllegalArgumentException("SettingsStore.getValue invalid id: " + id);
      }
   }

   public static int readVersion(RecordStore recordStore) throws Exception {
      byte[] record = recordStore.getRecord(1);
      return record[0];
   }

   /**
    * With replace set, only record 1 is overwritten; otherwise the byte is added as a new record.
    */
   public static void writeFlag(RecordStore recordStore, int value, boolean replace) throws Exception {
      byte[] bytes = new byte[1];
      bytes[0] = (byte)value;
      if(replace) {
         recordStore.setRecord(1, bytes, 0, 1);
      } else {
         recordStore.addRecord(bytes, 0, bytes.length);
      }

   }

   public static int readShort(RecordStore recordStore, int recordId) throws Exception {
      byte[] record = recordStore.getRecord(recordId);
      int low = record[0] & 255;
      // Reads the first byte as the low half, so bytes {0x34, 0x12} give 0x1234. Masking keeps the
      // result in 0 to 65535.
      return low | record[1] << 8 & 0xFF00;
   }

   /**
    * Keeps the low 16 bits, low byte first, to match readShort; 70000 is stored as 4464.
    */
   public static void writeShort(RecordStore recordStore, int value, boolean replace, int recordId) throws Exception {
      byte[] bytes = new byte[2];
      bytes[0] = (byte)value;
      bytes[1] = (byte)(value >>> 8);
      if(replace) {
         recordStore.setRecord(recordId, bytes, 0, bytes.length);
      } else {
         recordStore.addRecord(bytes, 0, bytes.length);
      }

   }
}
