/*
 * Offers five save slots, plus an autosave row when loading, as rows of a CustomList, and stores
 * or restores the full game state as one record per slot in a record store chosen by
 * GameLogic.mode. The constructor labels each row with the stored slot name or an empty label and
 * marks rows that cannot be loaded. onCommand records the chosen 1-based slot in the static slot
 * field, then either writes byte 7 to the protocol or starts another game mode. saveGame writes
 * the record at slot, and loadGame parses the same field order, swapping both sides when
 * isBTClient is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveSlotList
    extends CustomList
    implements Layout {
   /**
    * This field is static, so the most recent constructor decides whether onCommand saves or
    * loads; it is compared with MODE_SAVE and MODE_LOAD.
    */
   private static int saveMode;
   /**
    * 1-based record ID used by writeRecord and by readRecord(-1): the selected row plus one, or
    * AUTOSAVE_SLOT for autosave.
    */
   private static int slot;
   /**
    * Empty until the constructor or saveAutoSlot picks a name; modes other than 0, 4 and 7 leave
    * the previous name in place.
    */
   private static String storeName = "";
   /**
    * Open only during a single read or write; closeStore resets it to null.
    */
   private static RecordStore store = null;
   /**
    * The game whose fields loadGame writes to and whose screens onCommand switches; it is set by
    * the constructor or by saveAutoSlot.
    */
   private static GameLogic game;

   public SaveSlotList(GameLogic game, String title, int saveMode) {
       super(title);
       this.saveMode=saveMode;
       this.game = game;
       switch (GameLogic.mode) {
           case 0:
               storeName = "ab2_sg_s.db";
               break;
           case 4:
           case 7:
               storeName = "ab2_sg_bt.db";
               break;
       }
       // Record IDs 1 to 5 become rows 0 to 4; the loop variable hides the static slot field.
       for (int slot = 1; slot <= 5; slot++) {
           if(hasRecord(slot)) {
              addItemWithValue( readSlotName(slot), 1 );
           } else {
               addItemWithValue( Strings.get( "empty" ) + " " + slot, 1 );
                  // empty slots can't be loaded
                  if( saveMode == MODE_LOAD) {
                    // The row index is the record ID minus one.
                    markItem( slot - 1 );
                  }
           }
       }
       // The autosave row is index 5, for record 6. Because every add resets the selection to row
       // 0, the preselection below is final: it picks autosave only when autosave exists and slot
       // 1 is empty.
       if(saveMode == MODE_LOAD) {
           addItemWithValue( Strings.get( "autosave" ), 1 );
           if( hasRecord( SaveSlotList.AUTOSAVE_SLOT )) {
               if( !hasRecord( 1 )) {
                setSelection(5,true);
                scrollOffset=0;
               }
           } else {
                markItem(5);
           }
       }
       // Moves the title and rows up from the default position, and -1 centres the title.
       setTopOffset( 18 );
       setCaptionIndex( -1 );
       this.addCommand(new Command(Strings.get("back"), Command.BACK, 2),1);
       this.addCommand(new Command(Strings.get("select"), Command.SCREEN, 1),2);
   }

   /** Returns false when the game could not be saved. */
   public static boolean saveGame() {
           // Record layout: slot name; in mode 4 the user and player names; bytes for firstPlayer,
           // randomSeed, state and sub-state; each board as an int length plus its bytes; the two
           // packed moving points; the packed countdowns; and finally AI state in mode 0, or
           // opponentReady in other modes. loadGame reads the fields in this order.
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           DataOutputStream dos = new DataOutputStream(bos);
           // The slot name is timestamp text; readSlotName shows it as the row label, reading it
           // as a four-byte length followed by that many bytes.
           String slotName = TextUtil.timestamp(System.currentTimeMillis());
           try {
                TextUtil.writeString(dos, slotName);
                if(GameLogic.mode == 4) {
                   TextUtil.writeString(dos, GameConnection.userName);
                   TextUtil.writeString(dos, GameConnection.playerName);
                }
               dos.writeByte(GameLogic.firstPlayer);
            byte[] userData;
            dos.writeByte(GameLogic.randomSeed);

            // Save states
            dos.writeByte(GameLogic.getState());
            dos.writeByte(GameLogic.getSubState());

            // Save user field
            userData = GameLogic.userField.serialize();
            dos.writeInt(userData.length);
            dos.write(userData, 0, userData.length);

            // Save enemy field
            userData = GameLogic.enemyField.serialize();
            dos.writeInt(userData.length);
            dos.write(userData, 0, userData.length);

            // Save moving points of both fields (15/15 when there is none)
            Point uMarked = GameLogic.userField.moving;
            Point eMarked = GameLogic.enemyField.moving;
            if( uMarked == null) {
                // 15 in both nibbles stands for no moving point; loadGame drops a point when
                // either nibble is 15.
                uMarked = Point.of(15,15);
            }
            if( eMarked == null) {
                eMarked = Point.of(15,15);
            }
            // The column goes in the low nibble and the row in the high one, so column 3, row 5
            // packs to 0x53 and the missing-point marker packs to 0xFF. Values above 15 don't fit
            // in a nibble.
            dos.writeByte((byte) uMarked.col | (byte) (uMarked.row << 4));
            dos.writeByte((byte) eMarked.col | (byte) (eMarked.row << 4));

            // Save boards' countdown
            dos.writeByte((byte) GameLogic.userField.countdown | (byte) (GameLogic.enemyField.countdown << 4));
            if(GameLogic.mode == 0) {
              AiPlayer.save(dos);
            } else {
              dos.writeBoolean(GameLogic.opponentReady);
            }
            // Get full game state info
            userData = bos.toByteArray();
            dos.close();
            bos.close();
            try {
                // A store error and any other exception during serializing both end in false after
                // logging.
                writeRecord(userData);
            } catch(RecordStoreException rse) {
                System.err.println("saveGame(): Error saving data in RMS!");
                rse.printStackTrace();
                return false;
            }
        } catch (Exception ex) {
            System.err.println("saveGame(): Error handling saving games data!");
            ex.printStackTrace();
            return false;
        }
        return true;
      }

    /**
     * Opens or creates the store. On a fresh store, six empty records are added first so that IDs
     * 1 to 6 exist for the five slots and autosave; then the record at slot is replaced. The store
     * is closed even when writing fails.
     */
    private static void writeRecord( byte[] data)
        throws RecordStoreException {
        store = RecordStore.openRecordStore(storeName,true);
        try {
            if(store.getNumRecords()==0) {
                byte dumbBuf[] = new byte[0];
                for(int i=1;i<=6;i++)
                    store.addRecord(dumbBuf,0,dumbBuf.length);
            }
            store.setRecord(slot,data,0,data.length);
        } finally {
            closeStore();
        }
    }

    /**
     * Autosave path: picks the store by mode as the constructor does, targets record AUTOSAVE_SLOT
     * and saves, ignoring saveGame's result.
     */
    public static void saveAutoSlot(GameLogic game) {
        SaveSlotList.game = game;
        switch (GameLogic.mode) {
            case 0:
                storeName = "ab2_sg_s.db";
                break;
            case 4:
            case 7:
                storeName = "ab2_sg_bt.db";
                break;
        }
        slot = AUTOSAVE_SLOT;
        saveGame();
     }

   /** Loads a saved game from the given record data.
    *
    */
   public static void loadGame(byte[] data) {
       boolean opponentReady = false;
       boolean isBTClient=false;
       // isBTClient is set when the protocol reports 7 available and connectedFlag is 2; it swaps
       // the two sides of every stored pair.
       if(GameLogic.protocol.available()==7 &&
               GameLogic.connectedFlag==2) {
        isBTClient = true;
        System.out.println("isBTClient!");
       }
           DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
           int len;
           try {
                // Skip slot's name
               dis.skipBytes(dis.readInt());
               // In mode 4 both names are read to keep the stream position, but they are applied
               // only when connectedFlag is 1.
               if(GameLogic.mode == 4) {
                   if(GameLogic.connectedFlag == 1) {
                           GameConnection.userName = TextUtil.readString(dis);
                           GameConnection.playerName = TextUtil.readString(dis);
                   } else {
                        TextUtil.readString(dis);
                        TextUtil.readString(dis);
                   }
               }
               GameLogic.firstPlayer = dis.readByte();
               SettingsStore.setMode(GameLogic.firstPlayer);

               // -1 means no value was stored
               byte b;
               // A stored -1 keeps the current seed and difficulty.
               if ( (b = dis.readByte()) != -1) {
                   GameLogic.randomSeed = b;
				   SettingsStore.setDifficulty(b);
               }

            // States
               GameLogic.setState( dis.readByte() );
               GameLogic.setSubState( dis.readByte() );

            // Create new field
            GameLogic.userField = new GameField( Strings.get( "user_field" ));
            // Fresh fields replace the old ones before any board data is read into them.
            GameLogic.enemyField = new GameField( Strings.get( "enemy_field" ));

            // Load boards; a Bluetooth client gets them swapped
            byte[] userData;
               userData = new byte[len=dis.readInt()];
               dis.readFully(userData,0,len);
            // With isBTClient, the stored user board goes into enemyField with the extra flag set
            // and then has its flags cleared; the stored enemy board goes into userField and then
            // has its marks cleared.
            if(isBTClient) {
                GameLogic.enemyField.
                        deserialize(
                                userData, 1, true
                        );
                GameLogic.enemyField.clearFlagged();
            } else {
                GameLogic.userField.
                        deserialize(
                                userData, 1, false
                        );
            }

               // read enemy field data
               userData = new byte[len=dis.readInt()];
               dis.readFully(userData,0,len);
                if(isBTClient) {
                    GameLogic.userField.
                            deserialize(
                                    userData, 1, false
                            );
                    GameLogic.userField.clearMarks();
                } else {
                    GameLogic.enemyField.
                            deserialize(
                                    userData, 1, false
                            );
                }

             // Load moving points (15 means none)
               byte marks = dis.readByte();
                // Masking before the shift removes the byte's sign extension, so both nibbles are
                // 0 to 15; 0xFF gives 15 and 15, which means no point.
                int i = marks & 0x0F;
               int j = (marks & 0xF0) >> 4;
               if ( !(i == 15 || j == 15)) {
                   if(isBTClient) {
                       game.enemyField.moving = Point.of(i,j);
                   } else
                    game.userField.moving = Point.of(i, j);
               }
               marks = dis.readByte();
               i = marks & 0x0F;
               j = (marks & 0xF0) >> 4;
               if ( !(i == 15 || j == 15)) {
                   if(isBTClient) {
                       game.userField.moving = Point.of(i,j);
                   } else
                    game.enemyField.moving = Point.of(i, j);
               }

               // Load countdown value
               int count = dis.readByte();
               if(isBTClient) {
                    game.enemyField.countdown = count & 0x0F;
                    game.userField.countdown = (count & 0xF0) >> 4;
                } else {
                 game.userField.countdown = count & 0x0F;
                 game.enemyField.countdown = (count & 0xF0) >> 4;
               }
               if(GameLogic.mode == 0) AiPlayer.load(dis);
               else {
                if (isBTClient) {
                    // For isBTClient the stored flag goes into a local and only steers the state
                    // remap below, leaving GameLogic.opponentReady unchanged.
                    opponentReady = dis.readBoolean();
                } else
                 GameLogic.opponentReady = dis.readBoolean();
            }
               // Close stream
               dis.close();

           } catch (IOException ex) {
               System.err.println(
                       "loadGame(): Can't read data from InputStream!\n");
               ErrorAlert.show(
                       "loadGame(): Can't read data from InputStream!");
               ex.printStackTrace();
           } catch (Exception ex) {
               System.err.println("loadGame():\n");
               ErrorAlert.show("loadGame(): " + ex.toString());
               ex.printStackTrace();
           }

        // A Bluetooth client sees the game from the other side
        if (isBTClient) {
         // The stored state is mapped to the matching state and sub-state for the other side;
         // states other than 2, 3, 4 and 8 are kept as loaded. Example: a stored state 4 becomes
         // state 8, sub-state 0, with opponentReady set.
         switch (GameLogic.getState()) {
          case 2:
              if (opponentReady) {
               GameLogic.setState(3);
               GameLogic.setSubState(0);
              } else {
               GameLogic.setState(2);
               GameLogic.setSubState(1);
              }
              break;
          case 3:
              GameLogic.setState(2);
              GameLogic.setSubState(1);
              GameLogic.opponentReady = true;
              break;
          case 4:
              GameLogic.setState(8);
              GameLogic.setSubState(0);
              GameLogic.opponentReady = true;
              break;
          case 8:
              GameLogic.setState(4);
              GameLogic.setSubState(3);
              GameLogic.opponentReady = true;
              break;
         }
        }
        String msgKey;
        // Sets the active field and top text for the resulting state; any other state returns
        // without changing the overlay.
        switch (GameLogic.getState()) {
       case 2:
           GameLogic.setActiveField(GameLogic.userField);
           msgKey="collocation";
           break;
       case 3:
           GameLogic.setActiveField(GameLogic.userField);
           msgKey="enemy_col";
           break;
       case 4:
           GameLogic.setActiveField(GameLogic.enemyField);
           msgKey="your_move";
           break;
       case 8:
           GameLogic.setActiveField(GameLogic.userField);
           msgKey="enemy_move";
           break;
       default:
           return;
     }
     StatusOverlay.setTopText(Strings.get(msgKey));
   }

    /**
     * An index of -1 reads the current slot. Returns null on an empty store, or after an alert on
     * a store error; opening creates the store when it is missing.
     */
    public static byte[] readRecord(int index) {
        byte dat[] = null;
        try {
            store = RecordStore.openRecordStore(storeName,true);
            if(store.getNumRecords()!=0)
                dat = store.getRecord((index==-1)?slot:index);
            closeStore();
            return dat;
        } catch(RecordStoreException rse) {
            ErrorAlert.show("Load saved data error!");
            rse.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the store has records and the record at slot holds at least one byte; an
     * unknown record ID or any store error gives false.
     */
    private static boolean hasRecord(int slot) {
        byte data[] = null;
        try {
             store = RecordStore.openRecordStore(storeName,true);
             if(store.getNumRecords()!=0) {
               data = store.getRecord(slot);
               if (data != null && data.length > 0) {
               closeStore();
               return true;
               }
               else {
                 closeStore();
                 return false;
               }
             }
             else {
                 closeStore();
                 return false;
             }
        } catch(RecordStoreException rse) {
            rse.printStackTrace();
            return false;
        }
    }

    /**
     * Opening with create set makes an empty store when none exists, so this returns true only for
     * a store that holds records.
     */
    public static boolean storeExists(String name) {
        try {
            store = RecordStore.openRecordStore(name,true);
            if(store.getNumRecords()!=0) {
             closeStore();
             return true;
            } else {
             closeStore();
             return false;
            }
        } catch(RecordStoreException rse) {
            return false;
        }
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private static void closeStore() throws RecordStoreException {
      if(store!=null) {
        store.closeRecordStore();
        store=null;
      }
    }

    /**
     * Called only for slots where hasRecord is true. The text is built from the bytes after the
     * four-byte length, using the platform default encoding.
     */
    private static String readSlotName(int slot) {
        byte[] data = readRecord(slot);

            int strLen = 0;
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                strLen = dis.readInt();
                dis.close();
                bis.close();
            } catch(IOException ex) {
            }
            return new String(
                    data, 4/* skip the length int */, strLen);

    }

    /**
     * SELECT from fireCommand, or the left command, acts on the selected row, so row 5 maps to
     * autosave record 6. In save mode this only sends byte 7 on the protocol; in load mode it
     * starts mode 1 when GameLogic.mode is 0, or mode 8 when it is 4 or 7. Any other command
     * returns to the menu screen.
     */
    public final void onCommand(Command c) {
        if(c == List.SELECT_COMMAND || c == leftCommand) {
          slot = this.selected + 1;
         switch(saveMode) {
          case MODE_SAVE:
          {
           GameLogic.protocol.write( new byte[]{7});
           break;
          }
          case MODE_LOAD:
           switch (GameLogic.mode) {
             case 0:
                 game.startMode(1);
                 break;
             case 4:
             case 7:
                 game.startMode(8);
                 break;
           }
           break;
         }
          // OK selected
        } else {
          // Cancel
          game.setScreen(game.menuScreen);
        }
    }

    /**
     * Values of the saveMode constructor argument.
     */
    private static final int MODE_SAVE = 1;
    private static final int MODE_LOAD = 2;
    /**
     * Record ID after the five user slots; it is shown as row 5 when loading.
     */
    private static final int AUTOSAVE_SLOT = 6;
}
