package unnamed;

import android.content.Context;

/**
 * One row of the folder browser: a folder (made by the screen, with its shown info text) or an
 * audio file of the media store (made by AppUtils.addFolderSongs from its media-store row).
 */
public class BrowserItem {
    /** Zero-based place of a track among the folder's tracks, shown one-based. */
    public int index;
    private final boolean folder;
    private final String name;
    private final String path;
    private String infoText;
    private long id = -1;
    private long albumId = -1;
    private long artistId = -1;
    private String title = "";
    private String artist = "";
    private String album = "";
    private String source = "";
    private long fileSize;
    private long modifiedTime;
    private long dateAdded;
    private int duration;
    private int trackNumber;
    private int trackCount;
    private int directTrackCount;
    private boolean checked;

    /** A folder row: name, the info text shown under it, its path. */
    public BrowserItem(Context context, String name, String info, String path, boolean folder) {
        this.name = name;
        this.infoText = info;
        this.path = path;
        this.folder = folder;
    }

    /** A track row of the media store's audio id, read from source (the store's content uri). */
    BrowserItem(String path, long id, String title, String artist, String album, long albumId, long artistId,
            int duration, long fileSize, long modifiedTime, long dateAdded, int trackNumber, String source) {
        this(null, new java.io.File(path).getName(), TimeFormat.formatTime(duration, false), path, false);
        this.id = id;
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
        this.fileSize = fileSize;
        this.modifiedTime = modifiedTime;
        this.dateAdded = dateAdded;
        this.trackNumber = trackNumber;
        this.source = source;
    }

    public boolean isFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The media store's audio id; -1 for folders. */
    public long getId() {
        return id;
    }

    public long getMediaId() {
        return id;
    }

    /** -1 for the parent row "..", which can't be selected or acted on as a folder of its own. */
    public int getFolderId() {
        return folder && "..".equals(name) ? -1 : 0;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    /** The extension, lower case ("" for folders and names without one). */
    public String getFileType() {
        int dot = name.lastIndexOf('.');
        return folder || dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public String getSource() {
        return source;
    }

    /** A folder's track count text, or a track's duration. */
    public String getInfoText() {
        return infoText;
    }

    /** A track's type and size ("MP3, 4.2 MB", "MP3, 12 KB"); nothing for folders. */
    public String getDetailText() {
        if (folder) {
            return "";
        }
        return fileSize < 1048576 ? String.format("%s, %d KB", getFileType().toUpperCase(), fileSize / 1024)
                : String.format("%s, %.1f MB", getFileType().toUpperCase(), fileSize / 1048576f);
    }

    public long getFileSize() {
        return fileSize;
    }

    /** ms */
    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    /** ms */
    public int getDuration() {
        return duration;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTrackCount(int count) {
        trackCount = count;
    }

    /** Songs directly in a folder (its trackCount also counts those of its subfolders). */
    public void setDirectTrackCount(int count) {
        directTrackCount = count;
    }
}
