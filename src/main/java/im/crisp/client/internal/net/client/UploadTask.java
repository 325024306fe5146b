package im.crisp.client.internal.net.client;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import im.crisp.client.internal.utils.ClientUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This helper class uses an {@link AsyncTask} to upload data via {@link HttpURLConnection}.
 */
public class UploadTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Indicates success.
     */
    public static final int STATUS_OK = 200;
    /**
     * Indicates that the file is not found.
     */
    public static final int STATUS_NOT_FOUND = 404;
    /**
     * Indicates that the context has been garbage collected.
     */
    public static final int STATUS_NO_CONTEXT = 452;

    /**
     * Indicates an I/O Network Error.
     */
    public static final int STATUS_IO_ERROR = 512;

    /**
     * Upper bound on each read buffer, in bytes (1024 × 1024). If available() reports 3,000,000
     * bytes, the buffer is still 1,048,576.
     */
    private static final int MAX_BUFFER_SIZE = 1048576;

    /**
     * The context and listener are held weakly so a pending upload does not keep them alive. If
     * the context is collected before the task runs, upload() returns STATUS_NO_CONTEXT. If the
     * listener is collected, the result is dropped.
     */
    private final WeakReference<Context> contextRef;
    private final Uri uri;
    private final URL url;
    private final String contentType;
    private final int contentLength;
    private final WeakReference<UploadListener> listenerRef;

    public UploadTask(
            @NonNull final Context context,
            @NonNull final Uri uri,
            @NonNull final URL url,
            @NonNull final String contentType,
            final int contentLength,
            @NonNull final UploadListener listener
    ) {
        this.contextRef = new WeakReference<>(context);
        this.uri = uri;
        this.url = url;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.listenerRef = new WeakReference<>(listener);
    }

    protected Integer upload(Void... voids) {
        Context context = contextRef.get();
        if (context == null) return STATUS_NO_CONTEXT;

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return STATUS_NOT_FOUND;  // null means the content node was not found in the ContentResolver

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Disposition", "attachment");
            // The header comes from the constructor argument, not from the bytes actually read, so
            // the caller must pass the real length.
            conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("User-Agent", ClientUtils.getUserAgent());

            outStream = conn.getOutputStream();

            // The read loop stops at the end of the stream, when read() returns -1. The buffer is
            // not sized by available(): a pipe or a network stream may report 0 before its end.
            int bufferSize = MAX_BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];

            int numRead = inputStream.read(buffer, 0, bufferSize);
            while (numRead > 0) {
                outStream.write(buffer, 0, numRead);

                numRead = inputStream.read(buffer, 0, bufferSize);
            }

            outStream.flush();

            // The server's HTTP code is returned as-is. A server 404 therefore reaches the
            // listener as the same value as STATUS_NOT_FOUND.
            return conn.getResponseCode();
        } catch (FileNotFoundException e) {
            return STATUS_NOT_FOUND;
        } catch (IOException | IllegalStateException e) {
            return STATUS_IO_ERROR;
        } finally {
            // Close failures are only printed. They never change the status already being
            // returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Disconnect runs last, after both streams are closed.
            if (conn != null) conn.disconnect();
        }
    }

    protected void deliverResult(Integer status) {
        // The status is never null here, because upload() returns a value on every path. A
        // collected listener gets no callback.
        UploadListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener == null) return;

        // Any code other than 200 goes to onFailure, including local codes and real HTTP codes
        // such as 201 or 500.
        if (status == STATUS_OK) {
            listener.onSuccess();
        } else {
            listener.onFailure(status);
        }
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground().
     * @param status The result of the operation computed by {@link #doInBackground}.
     */
    protected void onPostExecute(Integer status) {
        deliverResult(status);
    }

    /**
     * The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute().
     */
    protected Integer doInBackground(Void... params) {
        return upload(params);
    }

    /**
     * Called on the UI thread from onPostExecute, and only while the listener is still reachable.
     */
    public interface UploadListener {

        void onSuccess();
        void onFailure(int status);
    }
}
