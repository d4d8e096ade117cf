package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the screens ask of the playback service. The service runs in the app's own process, so
 * its binder is the Stub itself and asInterface hands it back as it is.
 *
 * States (getState, togglePause): 1 playing, 2 stopped, 3 paused, 4 preparing.
 * Repeat modes 0 off, 1 current track, 2 all, 3 stop after the current track.
 * Shuffle modes 0 off, 1 on, 2 auto (the whole library, refilled as it plays).
 * Enqueue actions 2 play next, 3 add to the end.
 */
public interface PlaybackService {
    int STATE_PLAYING = 1;
    int STATE_STOPPED = 2;
    int STATE_PAUSED = 3;
    int STATE_PREPARING = 4;

    /** Replaces the queue with list and plays from position (0 when negative). */
    void open(long[] list, int position) throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void setQueuePosition(int index) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    /** Removes the queue entries from first to last, both included; returns how many went. */
    int removeTracks(int first, int last) throws RemoteException;

    /** Starts playback; with nothing queued, mode 2 starts the auto shuffle of the library. */
    void play(int mode) throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    /** Pauses or resumes; returns the new state. */
    int togglePause() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    int getState() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    /**
     * Goes to the previous track; false when there is none. The prev button passes false and the
     * swipe back true; both go back.
     */
    boolean previous(boolean force) throws RemoteException;

    void seek(long pos) throws RemoteException;

    long position() throws RemoteException;

    long duration() throws RemoteException;

    void restart() throws RemoteException;

    void setRepeatMode(int mode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void cycleRepeatMode() throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void toggleShuffle() throws RemoteException;

    void startAbRepeat() throws RemoteException;

    void setAbStart(long pos) throws RemoteException;

    void setAbEnd(long pos) throws RemoteException;

    long getAbStart() throws RemoteException;

    long getAbEnd() throws RemoteException;

    void clearAbRepeat() throws RemoteException;

    long getAudioId() throws RemoteException;

    String getPath() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    long getArtistId() throws RemoteException;

    String getAlbumName() throws RemoteException;

    long getAlbumId() throws RemoteException;

    String getQueuePositionText() throws RemoteException;

    String getShareText() throws RemoteException;

    void shareOnTwitter() throws RemoteException;

    void playFromSearch(String query, Bundle extras) throws RemoteException;

    public static abstract class Stub extends Binder implements PlaybackService {
        public static PlaybackService asInterface(IBinder binder) {
            return binder instanceof PlaybackService ? (PlaybackService) binder : null;
        }
    }
}
