package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Rows of the statistics screen, each "label|value" for ScrollList's two columns. Single games
 * keep their won and lost counts in record 1 of the RMS store "ab2_stat.db" (two ints). The
 * server's online statistics (command 821) are an int count, then count pairs of strings, label
 * and value, each as TextUtil.readString reads it.
 */
public final class Statistics {
   /**
    * Opened with create set to true, so the first read or write makes an empty store rather than
    * failing.
    */
   private static final String STORE_NAME = "ab2_stat.db";
   private static int won = 0;
   private static int lost = 0;
   private static String[] entries = new String[0];

   /**
    * With null, reads the single-game results from RMS; otherwise takes the rows of the server's
    * statistics. Upper-cased, since the canvas fonts hold capitals only.
    */
   public static void load(byte[] data) {
      if(data == null) {
         readCounts();
         entries = localEntries();
         return;
      }

      // If parsing fails before the array is made, the screen gets no rows; a failure partway
      // leaves the unread rows null.
      String[] rows = new String[0];
      try {
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
         int count = input.readInt();
         // Each row takes at least two 4-byte lengths, so a larger count is malformed.
         if(count < 0 || count > input.available() / 8) {
            throw new Exception("Invalid statistics size: " + count);
         }

         rows = new String[count];
         for(int i = 0; i < count; i++) {
            String label = TextUtil.readString(input);
            String value = TextUtil.readString(input);
            rows[i] = (label + "|" + value).toUpperCase();
         }

         // Not reached on an error; the stream only wraps a byte array.
         input.close();
      } catch (Exception ex) {
         ErrorAlert.show("Error reading statistics: " + ex.toString());
      }

      // Replaced even after an error, so rows from an earlier load never linger.
      entries = rows;
   }

   /** Clears the single-game results (the answer to "clear statistics?"). */
   public static void load() {
      won = 0;
      lost = 0;
      // Stores the zeros at once, adding record 1 if the store is still empty.
      writeCounts();
      entries = localEntries();
   }

   /** The rows of the last load; null rows are skipped by the screen. */
   public static String[] getEntries() {
      return entries;
   }

   /** Records a finished single game: 5 is a win, 4 a loss. */
   public static void setResult(int result) {
      // Starts from the stored counts, not the static fields, so other loads in between don't skew
      // the sum.
      readCounts();
      switch(result) {
      case 5:
         ++won;
         break;
      case 4:
         ++lost;
         break;
      default:
         // Any other result changes neither the store nor the rows.
         return;
      }

      writeCounts();
      entries = localEntries();
   }

   private static String[] localEntries() {
      return new String[]{Strings.get("win") + "|" + won, Strings.get("loose") + "|" + lost};
   }

   /** A missing or unreadable record counts as no games. */
   private static void readCounts() {
      won = 0;
      lost = 0;
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(STORE_NAME, true);
         if(store.getNumRecords() > 0) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            won = input.readInt();
            lost = input.readInt();
            input.close();
         }
      } catch (Exception ex) {
         // Also undoes a won count read before lost failed, so the pair never mixes stored and
         // zero values.
         won = 0;
         lost = 0;
      }

      // Closed after the try, so also after a failure; store stays null when opening failed.
      closeStore(store);
   }

   private static void writeCounts() {
      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(won);
         output.writeInt(lost);
         output.close();
         byte[] record = bytes.toByteArray();
         store = RecordStore.openRecordStore(STORE_NAME, true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            // The first record added to a new store gets ID 1, the one readCounts reads.
            store.addRecord(record, 0, record.length);
         }
      } catch (Exception ex) {
         ErrorAlert.show("Error saving statistics: " + ex.toString());
      }

      closeStore(store);
   }

   private static void closeStore(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
            // A failed close leaves nothing to recover.
            ;
         }
      }

   }
}
