package unnamed;

public class StringPaths {
    public static String join(String str1, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str1).append('/').append(str2);
        return sb.toString();
    }

    // Drops everything from the first '|' on, then splits the rest on '/'.
    public static String[] splitPath(String str) {
        int i = str.indexOf('|');
        if (i >= 0) {
            str = str.substring(0, i);
        }
        // A leading '/' gives an empty first element. split drops trailing empty ones, so "a/b/"
        // yields ["a", "b"].
        return str.split(String.valueOf('/'));
    }

    /** A folder's path ending in '/', so that it is contained only in the paths of what it holds. */
    public static String normalizeFolderPath(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
