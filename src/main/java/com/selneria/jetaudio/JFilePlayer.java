package com.selneria.jetaudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * The player's tag reader and writer. Files jaudiotagger opens as audio files are TAG_AUDIO_FILE;
 * other files that start with an ID3v2 tag (AAC streams and the like) are TAG_ID3, whose tag is
 * read and written here through a handle: getTag_Init opens it, getTag_* read fields by key,
 * writeTag_String changes them ("AlbumArt" takes an image file path, "FlushTag" writes the tag
 * into the file) and getTag_Done lets it go.
 */
public class JFilePlayer {
    public static final int TAG_NONE = 0;
    public static final int TAG_AUDIO_FILE = 1;
    public static final int TAG_ID3 = 2;

    private static final Map<String, FieldKey> KEYS = new HashMap<String, FieldKey>();
    private static final Map<Integer, TagHandle> handles = new HashMap<Integer, TagHandle>();
    private static int nextHandle;

    static {
        // jaudiotagger's desktop artwork needs java.awt, which Android lacks
        TagOptionSingleton.getInstance().setAndroid(true);
        KEYS.put("Title", FieldKey.TITLE);
        KEYS.put("Artist", FieldKey.ARTIST);
        KEYS.put("AlbumArtist", FieldKey.ALBUM_ARTIST);
        KEYS.put("Album", FieldKey.ALBUM);
        KEYS.put("Comment", FieldKey.COMMENT);
        KEYS.put("Genre", FieldKey.GENRE);
        KEYS.put("Year", FieldKey.YEAR);
        KEYS.put("Track", FieldKey.TRACK);
        KEYS.put("Lyric", FieldKey.LYRICS);
    }

    static class TagHandle {
        File file;
        long audioStart;
        AbstractID3v2Tag tag;
    }

    public static int getTagType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (SupportedFileFormat format : SupportedFileFormat.values()) {
            if (format.getFilesuffix().equals(ext))
                return TAG_AUDIO_FILE;
        }
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read(head) == 3 && "ID3".equals(new String(head, "ISO-8859-1")) ? TAG_ID3 : TAG_NONE;
        } catch (Exception e) {
            return TAG_NONE;
        }
    }

    /** Opens the ID3v2 tag of path (an empty v2.3 tag when it has none); -1 when it can't be read. */
    public static int getTag_Init(String path) {
        TagHandle h = new TagHandle();
        h.file = new File(path);
        try (FileChannel fc = new RandomAccessFile(h.file, "r").getChannel()) {
            h.audioStart = AbstractID3v2Tag.getV2TagSizeIfExists(h.file);
            if (h.audioStart == 0) {
                h.tag = new ID3v23Tag();
            } else {
                ByteBuffer buffer = ByteBuffer.allocate((int) h.audioStart);
                fc.read(buffer, 0);
                buffer.rewind();
                byte version = buffer.get(3);
                h.tag = version == 2 ? new ID3v22Tag(buffer, path)
                    : version == 3 ? new ID3v23Tag(buffer, path) : new ID3v24Tag(buffer, path);
            }
        } catch (Exception e) {
            return -1;
        }
        synchronized (handles) {
            handles.put(nextHandle, h);
            return nextHandle++;
        }
    }

    private static TagHandle handle(int h) {
        synchronized (handles) {
            TagHandle handle = handles.get(h);
            if (handle == null)
                throw new IllegalArgumentException("no tag handle " + h);
            return handle;
        }
    }

    /** The field's text, "" when the tag has none. */
    public static String getTag_String(int h, String key) {
        String value = handle(h).tag.getFirst(KEYS.get(key));
        return value == null ? "" : value;
    }

    /** "AlbumArtOffset": 0 when the tag holds a picture (read it with getTag_Binary), else -1. */
    public static int getTag_Int(int h, String key) {
        return handle(h).tag.getFirstArtwork() != null ? 0 : -1;
    }

    /** "AlbumArt": the picture's bytes. */
    public static byte[] getTag_Binary(int h, String key) {
        Artwork artwork = handle(h).tag.getFirstArtwork();
        return artwork == null ? null : artwork.getBinaryData();
    }

    public static void writeTag_String(int h, String key, String value) {
        TagHandle handle = handle(h);
        try {
            if ("FlushTag".equals(key)) {
                handle.audioStart = handle.tag.write(handle.file, handle.audioStart);
            } else if ("AlbumArt".equals(key)) {
                Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(value));
                handle.tag.deleteArtworkField();
                handle.tag.setField(artwork);
            } else if (value.isEmpty()) {
                handle.tag.deleteField(KEYS.get(key));
            } else {
                handle.tag.setField(KEYS.get(key), value);
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't write tag " + key, e);
        }
    }

    public static void getTag_Done(int h) {
        synchronized (handles) {
            handles.remove(h);
        }
    }
}
