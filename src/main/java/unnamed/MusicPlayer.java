/*
 * Plays one Player at a time on its own thread. queue hands a new player to the thread, which
 * stops the current one, starts the new one and then sleeps on lock until the next queue. The
 * constructor starts the thread with a first player. shutdown sets the stop flag and wakes the
 * thread, which stops playback and drops both players before it ends.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer
    implements Runnable, PlayerListener

{
    private boolean stopRequested = false;
    private Player currentPlayer = null;
    private Player pendingPlayer = null;
    /**
     * Guards pendingPlayer and carries the wake-up between queue and run; it is separate from the
     * monitor of this, which stopCurrent uses.
     */
    private Object lock = new Object();

    public MusicPlayer(Player _pendingPlayer) {
        pendingPlayer = _pendingPlayer;
        try {
            new Thread(this).start();
        } catch (Exception e) {}
    }

    public final void queue(Player _pendingPlayer) {
        synchronized (lock) {
            pendingPlayer = _pendingPlayer;
            // If queue is called again before the thread wakes, the newer player replaces the
            // pending one, so only the latest is started.
            lock.notify();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                player.stop();
            } catch (Exception ex) {}

        }
    }

    public final synchronized void stopCurrent() {
        if (isPlaying()) {
            try {
                currentPlayer.stop();
                // Waits up to 50 ms after stopping, on the monitor of this, before the caller
                // starts the next player.
                wait(50L);
            } catch (Exception ex) {}
        }
    }

    public final void shutdown() {
        stopRequested = true;
        queue(null);
    }

    public final boolean isPlaying() {
        return currentPlayer != null
            && currentPlayer.getState() == Player.STARTED;
    }

    public final void run() {
        while (!stopRequested) {
            synchronized (lock) {
                if (pendingPlayer != null) {
                    stopCurrent();
                    currentPlayer = pendingPlayer;
                    pendingPlayer = null;
                    try {
                        currentPlayer.start();
                    }
                    catch (Exception ex) {}
                }
                try {
                    // Sleeps until queue notifies; a shutdown that came before this block is seen
                    // here, so its wake-up is not lost.
                    if (!stopRequested) {
                        lock.wait();
                    }
                }
                catch (InterruptedException ex1) {}
            }
        }
        stopCurrent();
        currentPlayer = null;
        pendingPlayer = null;
    }
}
