/*
 * Plays two sounds through one shared MusicPlayer, sets their volume and vibrates the display when
 * enabled. A sound is requested only while the stored volume is non-zero. It is handed on when no
 * player exists yet, when nothing is playing, or when its priority beats the last accepted one, so
 * the short sound (2) can displace the long one (1).
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
   private static int currentPriority = -1;
   private static Display display = null;
   private static MusicPlayer musicPlayer = null;

   private SoundManager() {
   }

   public static void setDisplay(Display display) {
      SoundManager.display = display;
   }

   public static void stopAll() {
      if(musicPlayer != null) {
         musicPlayer.stopCurrent();
      }

   }

   public static synchronized void resumeAll() {
      if(musicPlayer != null) {
         musicPlayer.shutdown();
      }

   }

   public static void setPlayerVolume(int volume, Player player) {
      // Maps volume steps, which nextCycle keeps in 0 to 3, onto a level: step 2 gives 100*2/3 =
      // 66, step 3 gives 100.
      int level = 100 * volume / 3;
      if(player != null) {
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         if(control != null) {
            control.setLevel(level);
         }
      }

   }

   public static void setVolumeForAll(int volume) {
      for(int i = 0; i < 2; ++i) {
         setPlayerVolume(volume, Resources.getSound(i));
      }

   }

   public static int nextCycle(int value) {
      // Cycles the volume step through 0, 1, 2, 3 and back to 0.
      return (value + 1) % 4;
   }

   private static void playSound(Player player, int priority) {
      if(SettingsStore.getVolume() != 0) {
         if(musicPlayer == null) {
            currentPriority = priority;
            musicPlayer = new MusicPlayer(player);
         } else if(!musicPlayer.isPlaying() || priority > currentPriority) {
            currentPriority = priority;
            musicPlayer.queue(player);
         }
      }

   }

   public static void playShortSound() {
      playSound(Resources.getSound(1), 2);
   }

   public static void playLongSound() {
      playSound(Resources.getSound(0), 1);
   }

   public static void vibrate() {
      if(display != null && SettingsStore.isVibraEnabled()) {
         display.vibrate(500);
      }

   }
}
