package unnamed;

import android.provider.MediaStore;
import android.text.TextUtils;

import java.nio.charset.Charset;

/**
 * Tag text as the screens show it. Tags written in a local code page reach the media store read as
 * Latin-1; convert reads such text again in the charset the user chose (CharacterSet_Flag).
 */
public class ArtistNameUtils {
    /** Text with only Latin-1 characters is decoded again in charset; other text is left as it is. */
    public static String convert(String text, String charset) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(charset)) {
            return text;
        }
        try {
            Charset target = Charset.forName(charset);
            Charset latin1 = Charset.forName("ISO-8859-1");
            if (target.equals(latin1) || !latin1.newEncoder().canEncode(text)) {
                return text;
            }
            return new String(text.getBytes(latin1), target);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** As convert, with unknownLabel in place of a missing or unknown name. */
    public static String convert(String text, String unknownLabel, String charset) {
        return isUnknown(text) ? unknownLabel : convert(text, charset);
    }

    /** True for a missing name and for the media store's "<unknown>". */
    public static boolean isUnknown(String name) {
        return TextUtils.isEmpty(name) || MediaStore.UNKNOWN_STRING.equals(name);
    }

    /** Embedded tag bytes (lyrics) as text in charset; UTF-8 when the charset is unknown. */
    public static String decodeBytes(byte[] bytes, String charset) {
        try {
            return new String(bytes, TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(bytes, Charset.forName("UTF-8"));
        }
    }

    /** s with its leading prefix (when it has one) replaced by replacement. */
    public static String replacePrefix(String s, String prefix, String replacement) {
        return s.startsWith(prefix) ? replacement + s.substring(prefix.length()) : s;
    }
}
