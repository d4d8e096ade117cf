package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain web requests (the online lyrics). */
public class HttpUtils {
    /** The response body as UTF-8 text, or null when the request fails. */
    public static String request(String url, String method) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The text between the first start marker and the end marker after it; null without both. */
    public static String extractBetween(String src, String start, String end) {
        int i = src == null ? -1 : src.indexOf(start);
        int j = i < 0 ? -1 : src.indexOf(end, i + start.length());
        return j < 0 ? null : src.substring(i + start.length(), j);
    }
}
