package unnamed;

import android.os.Environment;

import com.selneria.jetaudio.JFilePlayer;

/** What the tag editor may do with a file, from its tag type (JFilePlayer.getTagType) and path. */
public class FileTypeUtils {
    /** Opened through jaudiotagger as an audio file. */
    public static boolean isReadableType(int tagType) {
        return tagType == JFilePlayer.TAG_AUDIO_FILE;
    }

    /** Read and written through JFilePlayer's ID3 tag handles. */
    public static boolean isId3Type(int tagType) {
        return tagType == JFilePlayer.TAG_ID3;
    }

    /** Files on the read-only system partition (the built-in ringtones) can't be rewritten. */
    public static boolean isEditablePath(String path) {
        return !path.startsWith(Environment.getRootDirectory().getPath() + "/");
    }
}
