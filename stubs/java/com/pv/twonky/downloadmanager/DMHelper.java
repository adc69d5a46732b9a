// Stand-in for the outside DLNA SDK's DMHelper: downloads items of media servers into the embedded
// server's download folder (plain HTTP GET, or a copy for file: URLs).
package com.pv.twonky.downloadmanager;

import android.content.Context;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.impl.TwonkyLocalServer;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;
import com.pv.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download manager helper. Downloads run one after another on the helper's thread; each is
 * known by the handle {@link #downloadMediaItem} writes before it returns.
 */
public class DMHelper {

    private static final String TAG = "DMHelper";

    /** Error event: the item or its resource could not be loaded. */
    private static final int ERROR_NO_ITEM = 1;
    /** Error event: there is no folder to download into. */
    private static final int ERROR_NO_FOLDER = 2;
    /** Error event: the transfer or the file failed (HTTP errors give their status instead). */
    private static final int ERROR_IO = 3;

    /**
     * Delay before a download starts: the caller keeps the handle only after the call returns,
     * and events arriving before that are lost to it. The download is queued only once the
     * handle is written, but no hand-off inside the call can wait for the caller's own store.
     */
    private static final long START_DELAY_MS = 100;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** File extension by MIME type, for the saved file's name. */
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    static {
        EXTENSIONS.put("video/mp4", "mp4");
        EXTENSIONS.put("video/mpeg", "mpg");
        EXTENSIONS.put("video/mp2t", "ts");
        EXTENSIONS.put("video/vnd.dlna.mpeg-tts", "m2ts");
        EXTENSIONS.put("video/3gpp", "3gp");
        EXTENSIONS.put("video/x-msvideo", "avi");
        EXTENSIONS.put("video/x-matroska", "mkv");
        EXTENSIONS.put("video/quicktime", "mov");
        EXTENSIONS.put("video/x-ms-wmv", "wmv");
        EXTENSIONS.put("video/webm", "webm");
        EXTENSIONS.put("audio/mpeg", "mp3");
        EXTENSIONS.put("audio/mp4", "m4a");
        EXTENSIONS.put("image/jpeg", "jpg");
        EXTENSIONS.put("image/png", "png");
    }

    private static final AtomicInteger sNextHandle = new AtomicInteger();

    private final Context mContext;
    private final Map<String, Download> mDownloads = new HashMap<String, Download>();
    private final ScheduledExecutorService mWorker;

    public DMHelper(Context context) {
        mContext = context;
        mWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Starts the download of one item. Its events come on the helper's thread.
     *
     * @param item bookmark of the item on its server
     * @param title name of the saved file (without extension)
     * @param l receives the download's events
     * @param handleOut gets the download's handle appended before the call returns
     * @return true (failures are reported through onError)
     */
    public boolean downloadMediaItem(Bookmark item, String title, DMItemProgressListener l,
            StringBuffer handleOut) {
        String handle = "download-" + sNextHandle.incrementAndGet();
        handleOut.append(handle);
        Download d = new Download(handle, item, title, l);
        synchronized (mDownloads) {
            mDownloads.put(handle, d);
        }
        mWorker.schedule(d, START_DELAY_MS, TimeUnit.MILLISECONDS);
        Log.d(TAG, "Queued " + handle + ": " + item);
        return true;
    }

    /**
     * Stops a download that has not ended; its partial file is removed and onCancel follows.
     *
     * @return false when no such download is running or queued
     */
    public boolean cancelDownload(String handle) {
        Download d;
        synchronized (mDownloads) {
            d = mDownloads.get(handle);
        }
        if (d == null) {
            return false;
        }
        d.cancel();
        return true;
    }

    /** @return the folder downloads are saved in, or null */
    private static File downloadDirectory() {
        LocalServer server = MediaControl.getMediaServer();
        if (server instanceof TwonkyLocalServer) {
            return ((TwonkyLocalServer) server).getDownloadDirectory();
        }
        return null;
    }

    /** @return the extension for a resource, from its MIME type or else its URL; "" if none */
    private static String extensionOf(MediaResource r) {
        String mime = r.getMimeType();
        if (mime != null) {
            String type = mime;
            int format = mime.indexOf("CONTENTFORMAT=");
            if (format >= 0) {
                type = mime.substring(format + "CONTENTFORMAT=".length()).replace("\"", "");
            }
            int semicolon = type.indexOf(';');
            if (semicolon >= 0) {
                type = type.substring(0, semicolon);
            }
            String ext = EXTENSIONS.get(type.trim().toLowerCase(Locale.US));
            if (ext != null) {
                return ext;
            }
        }
        String path = r.getUrl();
        try {
            path = new URL(path).getPath();
        } catch (IOException e) {
            // keep the text as it is
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash) {
            String ext = path.substring(dot + 1);
            if (ext.matches("[A-Za-z0-9]{1,5}")) {
                return ext.toLowerCase(Locale.US);
            }
        }
        return "";
    }

    /**
     * Makes a new empty file named after the title in the folder, numbering the name when the
     * file exists already.
     */
    private static File createTarget(File dir, String title, String ext) throws IOException {
        String base = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_")
                .trim();
        while (base.startsWith(".")) {
            base = base.substring(1);
        }
        if (base.length() > 100) {
            base = base.substring(0, 100);
        }
        if (base.length() == 0) {
            base = "download";
        }
        String suffix = ext.length() > 0 ? "." + ext : "";
        for (int i = 0; i < 1000; i++) {
            String name = i == 0 ? base + suffix : base + " (" + i + ")" + suffix;
            File f = new File(dir, name);
            if (f.createNewFile()) {
                return f;
            }
        }
        throw new IOException("No free file name for " + base + " in " + dir);
    }

    /** One download; runs on the helper's thread. */
    private final class Download implements Runnable {
        private final String mHandle;
        private final Bookmark mItem;
        private final String mTitle;
        private final DMItemProgressListener mListener;
        private volatile boolean mCanceled;
        private volatile URLConnection mConnection;

        Download(String handle, Bookmark item, String title, DMItemProgressListener listener) {
            mHandle = handle;
            mItem = item;
            mTitle = title;
            mListener = listener;
        }

        void cancel() {
            mCanceled = true;
            URLConnection c = mConnection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }

        @Override
        public void run() {
            try {
                if (mCanceled) {
                    mListener.onCancel(mHandle);
                    return;
                }
                MediaResource r;
                File dir;
                try {
                    MediaItemMetadata md = ServerContext.loadItem(mItem);
                    r = md != null ? md.getDefaultMediaItem() : null;
                    dir = downloadDirectory();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Download " + mHandle + " failed", e);
                    mListener.onError(mHandle, ERROR_IO);
                    return;
                }
                if (r == null || r.getUrl() == null || r.getUrl().length() == 0) {
                    Log.e(TAG, "No resource to download for " + mItem);
                    mListener.onError(mHandle, ERROR_NO_ITEM);
                    return;
                }
                if (dir == null) {
                    Log.e(TAG, "No download folder");
                    mListener.onError(mHandle, ERROR_NO_FOLDER);
                    return;
                }
                mListener.onStart(mHandle);
                transfer(r, dir);
            } finally {
                synchronized (mDownloads) {
                    mDownloads.remove(mHandle);
                }
            }
        }

        private void transfer(MediaResource r, File dir) {
            File target = null;
            InputStream in = null;
            OutputStream out = null;
            int error = 0;
            try {
                String title = mTitle != null ? mTitle : r.getMediaObjectMetadata().getName();
                target = createTarget(dir, title, extensionOf(r));
                URLConnection c = new URL(r.getUrl()).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                mConnection = c;
                if (mCanceled) {
                    throw new IOException("canceled");
                }
                if (c instanceof HttpURLConnection) {
                    int status = ((HttpURLConnection) c).getResponseCode();
                    if (status < 200 || status >= 300) {
                        error = status;
                        throw new IOException("HTTP " + status + " for " + r.getUrl());
                    }
                }
                long total = parseLong(c.getHeaderField("Content-Length"));
                if (total <= 0) {
                    total = parseLong(r.get("Resource@Size"));
                }
                in = c.getInputStream();
                out = new FileOutputStream(target);
                byte[] buffer = new byte[16384];
                long done = 0;
                int reported = 0;
                mListener.onProgressChange(mHandle, 0);
                int n;
                while (!mCanceled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) Math.min(99, done * 100 / total);
                        if (percent != reported) {
                            reported = percent;
                            mListener.onProgressChange(mHandle, percent);
                        }
                    }
                }
                if (mCanceled) {
                    throw new IOException("canceled");
                }
                out.close();
                out = null;
                Log.i(TAG, "Downloaded " + r.getUrl() + " to " + target + " (" + done + " bytes)");
            } catch (IOException | RuntimeException e) {
                closeQuietly(out);
                out = null;
                if (target != null && target.exists() && !target.delete()) {
                    Log.e(TAG, "Cannot remove " + target);
                }
                if (mCanceled) {
                    Log.i(TAG, "Canceled " + mHandle);
                    mListener.onCancel(mHandle);
                } else {
                    Log.e(TAG, "Download " + mHandle + " failed", e);
                    mListener.onError(mHandle, error != 0 ? error : ERROR_IO);
                }
                return;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                URLConnection c = mConnection;
                if (c instanceof HttpURLConnection) {
                    ((HttpURLConnection) c).disconnect();
                }
            }
            mListener.onProgressChange(mHandle, 100);
            mListener.onCompleted(mHandle, target.getAbsolutePath());
        }
    }

    private static long parseLong(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
