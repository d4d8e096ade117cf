package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the screens ask of the playback service. The service runs in the app's own process, so
 * its binder is the Stub itself and asInterface hands it back as it is.
 */
public interface PlaybackService {
    void setShuffleMode(int mode) throws RemoteException;

    public static abstract class Stub extends Binder implements PlaybackService {
        public static PlaybackService asInterface(IBinder binder) {
            return binder instanceof PlaybackService ? (PlaybackService) binder : null;
        }
    }
}
