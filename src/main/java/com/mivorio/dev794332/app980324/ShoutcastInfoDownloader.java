/*
 * Builds the /7.html address from a stream URL's protocol, host and port. It fetches the page with
 * a browser user agent and ten-second timeouts, then parses it into ShoutcastInfo. Every failure
 * becomes a DownloadException carrying one of three negative codes, which callers can pass on to a
 * DownloadListener. download blocks on the network, so it must run off Android's main thread.
 */
package com.mivorio.dev794332.app980324;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page of the Shoutcast server that a stream comes from. */
public final class ShoutcastInfoDownloader {

    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /** Hears how a lookup went. */
    public interface DownloadListener {
        void onInfoDownloaded(ShoutcastInfo info);

        /** By default a failed lookup shows what is known without the stream's status. */
        default void onDownloadError(String message, int errorCode) {
            onInfoDownloaded(ShoutcastInfo.empty());
        }
    }

    /** A failed lookup, with its code. */
    static final class DownloadException extends Exception {
        final int code;

        DownloadException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    private ShoutcastInfoDownloader() { }

    /** Reads /7.html on the stream's host. */
    static ShoutcastInfo download(String streamUrl) throws DownloadException {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(streamUrl + ": " + connection.getResponseCode(), ERROR_HTTP);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    page.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 before parsing.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                throw new DownloadException(streamUrl, ERROR_NOT_STATUS_PAGE);
            }
            return info;
        } catch (IOException e) {
            throw new DownloadException(streamUrl + ": " + e, ERROR_CONNECTION);
        } finally {
            // The connection is released whether the lookup succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
