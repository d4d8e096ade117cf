package unnamed;

public class StringPaths {
    public static String join(String parent, String child) {
        StringBuilder sb = new StringBuilder();
        sb.append(parent).append('/').append(child);
        return sb.toString();
    }

    // Drops everything from the first '|' on, then splits the rest on '/'.
    public static String[] splitPath(String path) {
        int i = path.indexOf('|');
        if (i >= 0) {
            path = path.substring(0, i);
        }
        // A leading '/' gives an empty first element. split drops trailing empty ones, so "a/b/"
        // yields ["a", "b"].
        return path.split(String.valueOf('/'));
    }

    /** A folder's path ending in '/', so that it is contained only in the paths of what it holds. */
    public static String normalizeFolderPath(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
