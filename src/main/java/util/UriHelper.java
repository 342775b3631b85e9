package util;

import android.net.Uri;

/**
 * Turns stored URI strings back into Uris.
 */
public final class UriHelper {
    public static Uri toUri(String uri) {
        return Uri.parse(uri);
    }
}
