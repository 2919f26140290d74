package unnamed;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class AvatarLoader extends BaseImageDownloader {
    public AvatarLoader(final Context context) {
        super(context);
    }

    public static String buildUri(final String number) {
        return String.format("%s%s", new Object[]{"avataronly://", number});
    }

    public static String buildUri(final String number, final String size) {
        if (size == null || size.length() == 0) {
            return buildUri(number);
        }
        final StringBuilder sb = new StringBuilder(78);
        sb.append("avataronly://").append(number).append('?').append(size);
        return sb.toString();
    }

    @Override
    public InputStream getStream(final String str, final Object o) throws IOException {
        // Every avatar URI either yields a stream or ends in an IOException; it never reaches the
        // base class.
        if (str.startsWith("avataronly://")) {
            final String substring = str.substring("avataronly://".length());
            if (substring != null) {
                final int length = substring.length();
                if (length != 0) {
                    String avatarUrl = null;
                    if (length > 12) {
                        // 63 is the character code of '?'.
                        final int lastIndex = substring.lastIndexOf(63);
                        if (lastIndex > 0) {
                            // e.g. "79001234567?100" gives prefix "79001234567" and suffix "100",
                            // so the request ends "&s=100&w=79001234567".
                            final String suffix = substring.substring(lastIndex + 1);
                            final String prefix = substring.substring(0, lastIndex);
                            if (suffix != null && suffix.length() != 0 && prefix != null && prefix.length() != 0) {
                                final StringBuilder append = new StringBuilder(74).append(SignalingClient.serverUrl("http://avatars.example")).append("/open/avatar.aspx?t=src").append("&s=");
                                final HttpURLConnection connection = this.createConnection(append.append(suffix).append("&w=").append(prefix).toString(), o);
                                try {
                                    if (200 == connection.getResponseCode()) {
                                        // the response body holds the address of the avatar image
                                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                        try {
                                            avatarUrl = bufferedReader.readLine();
                                        } finally {
                                            IoUtils.closeSilently(bufferedReader);
                                        }
                                    } else {
                                        // On a non-200 reply the error body is read to its end and
                                        // closed before the connection is dropped, and avatarUrl
                                        // stays null.
                                        final InputStream errorStream = connection.getErrorStream();
                                        if (errorStream != null) {
                                            IoUtils.readAndCloseStream(errorStream);
                                        }
                                    }
                                } finally {
                                    connection.disconnect();
                                }
                            }
                        }
                    }
                    // A missing or empty first line leads to the IOException below rather than a
                    // request for an empty address.
                    if (avatarUrl != null && avatarUrl.length() != 0) {
                        return this.getStreamFromNetwork(avatarUrl, o);
                    }
                }
            }
            throw new IOException();
        }
        return super.getStream(str, o);
    }
}
