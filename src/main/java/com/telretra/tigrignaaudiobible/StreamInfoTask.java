package com.telretra.tigrignaaudiobible;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * StreamInfoTask
 *
 * Reads a live stream's Shoutcast v1 status page. For a stream at http://host:port/path the page is
 * http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title is the rest after the sixth comma, so it may hold commas itself).
 * Executed with the stream's URI; the outcome goes to the Callback on the main thread.
 */
public class StreamInfoTask extends TrackInfoLoader<String, MediaInfo> {

    /**
     * Outcome of a stream lookup. Every lookup that is not cancelled ends in onInfo, so the caller's
     * progress dialog always goes: on a failure onError is followed by onInfo(MediaInfo.empty()), and a
     * timeout calls onInfo(MediaInfo.empty()) unless the caller handles onTimeOut itself.
     */
    public interface Callback {

        /** The stream's status, or MediaInfo.empty() when it could not be had. */
        void onInfo(MediaInfo info);

        /**
         * The status page of streamUri could not be had (callers keep the URI to skip that stream next
         * time). errorCode: ERROR_BAD_PAGE, ERROR_IO (worth trying again) or
         * ERROR_NOT_STATUS_PAGE.
         */
        default void onError(String streamUri, int errorCode) {
        }

        /** The status page did not answer in time. */
        default void onTimeOut() {
            onInfo(MediaInfo.empty());
        }

        /** The task was cancelled; whoever cancelled it has already dealt with its dialog. */
        default void onAbort() {
        }
    }

    // The page was read but its body is not the seven status fields.
    static final int ERROR_BAD_PAGE = -1;
    // The page could not be fetched (no connection, refused, cut off).
    private static final int ERROR_IO = -2;
    // The host answered with something other than a status page (an HTTP error, or no page body).
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;

    // Set in doInBackground and read in onPostExecute (AsyncTask makes them visible there).
    private String uri;
    private int errorCode;
    private boolean timedOut;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves its status pages only to browsers; any other client gets the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            return parse(readPage(connection));
        } catch (SocketTimeoutException e) {
            timedOut = true;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        if (info != null) {
            callback.onInfo(info);
        } else if (timedOut) {
            callback.onTimeOut();
        } else {
            callback.onError(uri, errorCode);
            callback.onInfo(MediaInfo.empty());
        }
    }

    @Override
    protected void onCancelled(MediaInfo info) {
        callback.onAbort();
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    // Returns the status in the page, or null with errorCode set.
    private MediaInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
        try {
            return new MediaInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
    }
}
