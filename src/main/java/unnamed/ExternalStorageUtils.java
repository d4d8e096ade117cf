package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing to a removable SD card: apps may write there only through the document tree the user
 * grants (stored in the preference ExtSdCard_TreeUri), so files are copied in and out of it.
 */
public class ExternalStorageUtils {
    static final String TREE_URI_KEY = "ExtSdCard_TreeUri";
    /** The request code the tag editor's onActivityResult expects for the grant. */
    static final int REQUEST_TREE = 1050;

    public static void requestExtSdCardAccess(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
    }

    public static void saveExtSdCardTreeUri(Activity activity, Intent data, SharedPreferences prefs) {
        Uri treeUri = data.getData();
        activity.getContentResolver().takePersistableUriPermission(treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putString(TREE_URI_KEY, treeUri.toString()).apply();
    }

    public static boolean hasExtSdCardPermission(Context context) {
        String treeUri = AppUtils.prefs(context).getString(TREE_URI_KEY, null);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(treeUri) && permission.isWritePermission())
                return true;
        }
        return false;
    }

    public static boolean isOnExtSdCard(Context context, String path) {
        return extSdCardRoot(context, path) != null;
    }

    public static File getInternalTempFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /** Copies from to to; a target on the SD card is written through the granted tree. */
    public static boolean copyFile(Context context, File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = openOutput(context, to)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            AppLog.error("copy failed: " + e);
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    private static OutputStream openOutput(Context context, File file) throws Exception {
        String root = extSdCardRoot(context, file.getPath());
        String treeUri = AppUtils.prefs(context).getString(TREE_URI_KEY, null);
        if (root == null || TextUtils.isEmpty(treeUri))
            return new FileOutputStream(file);
        // documents on a volume are named "<volume id>:<path inside the volume>"
        String docId = new File(root).getName() + ":" + file.getPath().substring(root.length() + 1);
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), docId);
        return context.getContentResolver().openOutputStream(doc, "wt");
    }

    /** The removable volume's root that holds path, or null. */
    private static String extSdCardRoot(Context context, String path) {
        String[] roots = StorageUtils.getStorageRoots(context);
        // the first is the primary (built-in) storage
        for (int i = 1; i < roots.length; i++) {
            if (path.startsWith(roots[i] + "/"))
                return roots[i];
        }
        return null;
    }
}
