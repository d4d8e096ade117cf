package unnamed;

import java.io.File;

/** What kind of media file a name stands for. */
public class MediaFileUtils {
    private static final String[] AUDIO = {"mp3", "m4a", "aac", "ogg", "oga", "flac", "wav", "wma", "ape", "mpc", "opus"};
    /** The types whose tags hold lyrics (ID3 USLT, MP4 lyr, Vorbis comment). */
    private static final String[] LYRICS = {"mp3", "m4a", "ogg", "flac"};

    /** The index of the file's audio type, -1 for folders and files that are not audio. */
    public static int getMediaType(File file) {
        return file.isDirectory() ? -1 : indexOf(AUDIO, file.getName());
    }

    public static boolean isLyricsSupported(String name) {
        return indexOf(LYRICS, name) >= 0;
    }

    private static int indexOf(String[] types, String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(ext)) {
                return i;
            }
        }
        return -1;
    }
}
