/*
 * Extracts a file extension from a URL or path using Android's MimeTypeMap.
 */
package lib.utils;

import android.webkit.MimeTypeMap;

public class FileUtil {
    public static String getFileExtension(String str) {
        return MimeTypeMap.getFileExtensionFromUrl(str);
    }
}
