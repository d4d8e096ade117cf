package unnamed;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's storage volumes and their music folders, and removing folders from them. */
public class StorageUtils {
    /** The primary storage's root, then each removable volume's (from the app's files folders). */
    public static String[] getStorageRoots(Context context) {
        List<String> roots = new ArrayList<String>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            int end = dirs[i] == null ? -1 : dirs[i].getAbsolutePath().indexOf("/Android/data");
            if (end > 0 && !roots.contains(dirs[i].getAbsolutePath().substring(0, end))) {
                roots.add(dirs[i].getAbsolutePath().substring(0, end));
            }
        }
        return roots.toArray(new String[0]);
    }

    /** The Music folder of each storage root. */
    public static String[] getMusicFolders(Context context) {
        String[] roots = getStorageRoots(context);
        for (int i = 0; i < roots.length; i++) {
            roots[i] = new File(roots[i], Environment.DIRECTORY_MUSIC).getAbsolutePath();
        }
        return roots;
    }

    /** Whether the file or folder at path may be deleted: not a storage root, in a writable folder. */
    public static boolean isRemovable(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        return file.exists() && parent != null && parent.canWrite()
                && !path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Deletes folder with all it holds, and its songs from the media store. */
    public static void removeFolder(Context context, File folder) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {folder.getAbsolutePath() + "/%"});
        delete(folder);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
