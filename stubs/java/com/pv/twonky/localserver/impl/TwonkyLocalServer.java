// Stand-in for the outside DLNA SDK's TwonkyLocalServer: the embedded media server's base class. It
// shares the folders of getDefaultShareSettings() straight from the file system (no HTTP serving).
package com.pv.twonky.localserver.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.wifi.PVWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base of the embedded media server. Object ids: "0" is the root, whose children are the share
 * folders "1", "2", ... (their position in the share settings read at start); below a share
 * folder an id adds "/" and the escaped name of each folder or file on the way, e.g.
 * "1/Movies/clip.mp4". Listener events come on the server's own thread.
 */
public abstract class TwonkyLocalServer implements LocalServer {

    private static final String TAG = "LocalServer";

    /** Object id of the root container, whose children are the share folders. */
    static final String ROOT_ID = "0";
    /** File in the database folder that keeps the server's UDN. */
    private static final String UDN_FILE = "server.udn";
    /** Longest wait of stopServer for the last events. */
    private static final long STOP_WAIT_MS = 5000;
    /** Deepest folder level the scan enters (guards against link loops). */
    private static final int MAX_DEPTH = 32;

    private final ObserverSet<LocalServerListener> mListeners =
            new ObserverSet<LocalServerListener>(LocalServerListener.class);
    private final Object mLock = new Object();

    private Context mContext;
    private Context mStartedContext;
    private volatile boolean mRunning;
    private volatile boolean mScanCanceled;
    private String mUdn;
    private String mCacheDir;
    private List<ShareSettings.Share> mShares = Collections.emptyList();
    private List<File> mScannedVideos = Collections.emptyList();
    private ExecutorService mEvents;
    private volatile Thread mEventThread;

    /** @param delegate the SDK's delegate (this stand-in needs none) */
    protected TwonkyLocalServer(MediaControlDelegate delegate) {
    }

    /**
     * Binds the server to its context (a subclass may bind it itself); the settings used on
     * start are those of {@link #newDefaultMediaServerSettings()}.
     */
    public void init(Object context, LocalServerSettings settings) {
        mContext = (Context) context;
    }

    /** @return the folders to share, read on every start */
    public abstract ShareSettings getDefaultShareSettings();

    /** @return the settings used on start */
    public abstract LocalServerSettings newDefaultMediaServerSettings();

    /** @return the context given to init */
    public Context getContext() {
        return mContext;
    }

    protected boolean isWifiEnabled() {
        return PVWifiManager.getInstance().isWifiEnabled();
    }

    /** Called on start, before the first scan. */
    protected void initThumbGenerator() {
    }

    /** Called on stop, after the last event. */
    protected void closeThumbGenerator() {
    }

    @Override
    public void addLocalServerListener(LocalServerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeLocalServerListener(LocalServerListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Starts the server: reads the share settings, then reports the start and scans the shares
     * on the server's thread.
     *
     * @return false when the server was never initialised
     */
    public boolean startServer() {
        boolean rebind;
        synchronized (mLock) {
            if (mRunning && getContext() == mStartedContext) {
                return true;
            }
            rebind = mRunning;
        }
        if (rebind) {
            // Initialised with another context since the start: start again with that one.
            stopServer();
        }
        synchronized (mLock) {
            if (mRunning) {
                return true;
            }
            Context context = getContext();
            if (context == null) {
                Log.e(TAG, "startServer before init");
                return false;
            }
            LocalServerSettings settings = newDefaultMediaServerSettings();
            mUdn = loadUdn(context, settings);
            mCacheDir = settings != null ? settings.getOption(LocalServerOption.CACHE_DIR) : null;
            mShares = new ArrayList<ShareSettings.Share>(getDefaultShareSettings().getShares());
            mScannedVideos = Collections.emptyList();
            initThumbGenerator();
            mScanCanceled = false;
            mStartedContext = context;
            mRunning = true;
            mEvents = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "LocalServer");
                    t.setDaemon(true);
                    mEventThread = t;
                    return t;
                }
            });
            mEvents.execute(new Runnable() {
                @Override
                public void run() {
                    mListeners.proxy().onLocalServerStarted(TwonkyLocalServer.this);
                    scan();
                }
            });
            Log.i(TAG, "Started " + mUdn + ", shares: " + mShares.size());
        }
        return true;
    }

    /** Stops the server: cancels a running scan, reports the stop and closes the thumbnails. */
    public void stopServer() {
        ExecutorService events;
        synchronized (mLock) {
            events = mEvents;
            mEvents = null;
            mRunning = false;
            mScanCanceled = true;
            if (events != null) {
                events.execute(new Runnable() {
                    @Override
                    public void run() {
                        mListeners.proxy().onLocalServerStopping(TwonkyLocalServer.this);
                    }
                });
                events.shutdown();
            }
        }
        if (events != null && Thread.currentThread() != mEventThread) {
            try {
                events.awaitTermination(STOP_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeThumbGenerator();
        Log.i(TAG, "Stopped");
    }

    /** @return the server's UDN (kept in its database folder), or null before init */
    public String getUdn() {
        synchronized (mLock) {
            if (mUdn == null && getContext() != null) {
                mUdn = loadUdn(getContext(), newDefaultMediaServerSettings());
            }
            return mUdn;
        }
    }

    /** @return the device properties of the server, or null before init */
    public ServerMetadata loadDeviceMetadata() {
        String udn = getUdn();
        if (udn == null) {
            return null;
        }
        ServerMetadata md = new ServerMetadata(new Bookmark(udn, null));
        md.put("friendlyName", Build.MODEL);
        md.put("Title", Build.MODEL);
        md.put("manufacturer", Build.MANUFACTURER);
        md.put("modelName", "Local media server");
        md.put("modelDescription", "Media files of this device");
        md.put("deviceType", "urn:schemas-upnp-org:device:MediaServer:1");
        md.put("UDN", udn);
        md.put(Metadata.OBJECT_TYPE, "Device");
        md.put(DeviceMetadata.IS_INTERNAL_DEVICE, "true");
        md.put(DeviceMetadata.IS_LOCAL_DEVICE, "true");
        return md;
    }

    /**
     * @param containerId "0" for the share folders, or the id of a folder
     * @return the folder's subfolders (by name) then its shared media files (by name); null when
     *         the server is not running or the id names no folder
     */
    public List<Metadata> browse(String containerId) {
        if (!mRunning) {
            return null;
        }
        String udn = getUdn();
        List<ShareSettings.Share> shares = shares();
        List<Metadata> result = new ArrayList<Metadata>();
        if (ROOT_ID.equals(containerId)) {
            for (int i = 0; i < shares.size(); i++) {
                File root = new File(shares.get(i).getPath());
                if (root.isDirectory()) {
                    result.add(containerMetadata(udn, String.valueOf(i + 1), ROOT_ID,
                            root.getPath(), root));
                }
            }
            return result;
        }
        ShareSettings.Share share = shareOf(containerId, shares);
        File folder = resolve(containerId, shares);
        if (folder == null || !folder.isDirectory()) {
            return null;
        }
        File[] children = folder.listFiles();
        if (children == null) {
            return result;
        }
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = a.getName().compareToIgnoreCase(b.getName());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        for (File child : children) {
            if (child.isDirectory() && isVisibleFolder(child)) {
                result.add(containerMetadata(udn, childId(containerId, child), containerId,
                        child.getName(), child));
            }
        }
        for (File child : children) {
            if (child.isFile() && isShared(child, share)) {
                result.add(itemMetadata(udn, childId(containerId, child), containerId, child));
            }
        }
        return result;
    }

    /**
     * @param objectId "0", a folder id or a file id
     * @return the object's properties; null when the server is not running or the id names no
     *         shared object
     */
    public Metadata loadMetadata(String objectId) {
        if (!mRunning) {
            return null;
        }
        String udn = getUdn();
        if (ROOT_ID.equals(objectId)) {
            MediaContainerMetadata md = new MediaContainerMetadata(new Bookmark(udn, ROOT_ID));
            md.put(MediaObjectMetadata.OBJECT_ID, ROOT_ID);
            md.put("parentID", "-1");
            md.put("Title", Build.MODEL);
            md.put("upnp:class", "object.container");
            md.put(Metadata.OBJECT_TYPE, "Container");
            return md;
        }
        List<ShareSettings.Share> shares = shares();
        File file = resolve(objectId, shares);
        if (file == null) {
            return null;
        }
        String parentId = parentId(objectId);
        if (file.isDirectory()) {
            String title = ROOT_ID.equals(parentId) ? file.getPath() : file.getName();
            return containerMetadata(udn, objectId, parentId, title, file);
        }
        if (file.isFile() && isShared(file, shareOf(objectId, shares))) {
            return itemMetadata(udn, objectId, parentId, file);
        }
        return null;
    }

    /**
     * Deletes a shared media file (folders are kept).
     *
     * @return whether the file was deleted
     */
    public boolean deleteObject(String objectId) {
        if (!mRunning || ROOT_ID.equals(objectId)) {
            return false;
        }
        List<ShareSettings.Share> shares = shares();
        File file = resolve(objectId, shares);
        if (file == null || !file.isFile() || !isShared(file, shareOf(objectId, shares))) {
            Log.i(TAG, "Not a shared file: " + objectId);
            return false;
        }
        File thumb = thumbnailFile(file);
        boolean deleted = file.delete();
        if (deleted && thumb != null) {
            thumb.delete();
        }
        Log.i(TAG, "Delete " + file + ": " + deleted);
        return deleted;
    }

    /**
     * @return the folder downloads are saved in: the "Movies" folder of the first writable share
     *         that shares video (made when missing), or null when there is none
     */
    public File getDownloadDirectory() {
        List<ShareSettings.Share> shares = shares();
        if (shares.isEmpty()) {
            shares = getDefaultShareSettings().getShares();
        }
        for (ShareSettings.Share share : shares) {
            File root = new File(share.getPath());
            if (!share.sharesVideo() || !root.isDirectory() || !root.canWrite()) {
                continue;
            }
            File dir = new File(root, Environment.DIRECTORY_MOVIES);
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                return dir;
            }
        }
        return null;
    }

    /** @return the video files found by the last completed scan */
    List<File> getScannedVideos() {
        synchronized (mLock) {
            return mScannedVideos;
        }
    }

    /** @return where the thumbnail of a video is kept, or null without a cache folder */
    File thumbnailFile(File video) {
        String cacheDir = mCacheDir;
        if (cacheDir == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(video.getAbsolutePath().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return new File(new File(cacheDir, "thumbs"), name.append(".jpg").toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private List<ShareSettings.Share> shares() {
        synchronized (mLock) {
            return mShares;
        }
    }

    /** Scans the shares on the server's thread and reports the counts found. */
    private void scan() {
        LocalServerListener listeners = mListeners.proxy();
        listeners.onLocalServerScanStarted(this);
        int[] counts = new int[3];
        List<File> videos = new ArrayList<File>();
        try {
            for (ShareSettings.Share share : shares()) {
                if (!scanFolder(new File(share.getPath()), share, counts, videos, 0)) {
                    listeners.onLocalServerScanCanceled(this);
                    return;
                }
                listeners.onLocalServerScanProgress(this, counts[0], counts[1], counts[2]);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Scan failed", e);
            listeners.onLocalServerScanError(this);
            return;
        }
        synchronized (mLock) {
            mScannedVideos = Collections.unmodifiableList(videos);
        }
        if (shares().isEmpty()) {
            listeners.onLocalServerScanProgress(this, 0, 0, 0);
        }
        Log.i(TAG, "Scan: music " + counts[0] + ", video " + counts[1] + ", pictures " + counts[2]);
        listeners.onLocalServerScanCompleted(this);
    }

    /**
     * Counts the shared media files below a folder (counts: music, video, pictures).
     *
     * @return false when the scan was canceled
     */
    private boolean scanFolder(File folder, ShareSettings.Share share, int[] counts,
            List<File> videos, int depth) {
        if (mScanCanceled) {
            return false;
        }
        File[] children = folder.listFiles();
        if (children == null || depth > MAX_DEPTH) {
            return true;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (isVisibleFolder(child)
                        && !scanFolder(child, share, counts, videos, depth + 1)) {
                    return false;
                }
            } else if (child.isFile() && isShared(child, share)) {
                LocalMediaFiles.Kind kind = LocalMediaFiles.kindOf(child.getName());
                if (kind == LocalMediaFiles.Kind.MUSIC) {
                    counts[0]++;
                } else if (kind == LocalMediaFiles.Kind.VIDEO) {
                    counts[1]++;
                    videos.add(child);
                } else {
                    counts[2]++;
                }
            }
        }
        return true;
    }

    /** Hidden folders and folders holding a ".nomedia" file are not shared. */
    private static boolean isVisibleFolder(File folder) {
        return !folder.getName().startsWith(".") && !new File(folder, ".nomedia").exists();
    }

    /** @return whether the file is a media file of a kind the share shares */
    private static boolean isShared(File file, ShareSettings.Share share) {
        if (share == null || file.getName().startsWith(".")) {
            return false;
        }
        LocalMediaFiles.Kind kind = LocalMediaFiles.kindOf(file.getName());
        if (kind == LocalMediaFiles.Kind.VIDEO) {
            return share.sharesVideo();
        } else if (kind == LocalMediaFiles.Kind.MUSIC) {
            return share.sharesMusic();
        } else if (kind == LocalMediaFiles.Kind.PICTURE) {
            return share.sharesPictures();
        }
        return false;
    }

    private static String childId(String parentId, File child) {
        return parentId + "/" + LocalMediaFiles.encodeSegment(child.getName());
    }

    private static String parentId(String objectId) {
        int slash = objectId.lastIndexOf('/');
        return slash < 0 ? ROOT_ID : objectId.substring(0, slash);
    }

    /** @return the share an id (other than the root) lies in, or null */
    private static ShareSettings.Share shareOf(String objectId, List<ShareSettings.Share> shares) {
        int index = shareIndex(objectId, shares);
        return index < 0 ? null : shares.get(index);
    }

    private static int shareIndex(String objectId, List<ShareSettings.Share> shares) {
        if (objectId == null) {
            return -1;
        }
        int slash = objectId.indexOf('/');
        String first = slash < 0 ? objectId : objectId.substring(0, slash);
        int number;
        try {
            number = Integer.parseInt(first);
        } catch (NumberFormatException e) {
            return -1;
        }
        if (number < 1 || number > shares.size() || !first.equals(String.valueOf(number))) {
            return -1;
        }
        return number - 1;
    }

    /** @return the existing file or folder an id (other than the root) names, or null */
    private static File resolve(String objectId, List<ShareSettings.Share> shares) {
        int index = shareIndex(objectId, shares);
        if (index < 0) {
            return null;
        }
        String[] parts = objectId.split("/", -1);
        File file = new File(shares.get(index).getPath());
        for (int i = 1; i < parts.length; i++) {
            String name = LocalMediaFiles.decodeSegment(parts[i]);
            // Names starting with '.' (hidden ones, "." and "..") never leave or skip a folder.
            if (name == null || name.length() == 0 || name.startsWith(".")
                    || name.indexOf('/') >= 0) {
                return null;
            }
            file = new File(file, name);
        }
        return file.exists() ? file : null;
    }

    private static MediaContainerMetadata containerMetadata(String udn, String id,
            String parentId, String title, File folder) {
        MediaContainerMetadata md = new MediaContainerMetadata(new Bookmark(udn, id));
        md.put(MediaObjectMetadata.OBJECT_ID, id);
        md.put("parentID", parentId);
        md.put("Title", title);
        md.put("upnp:class", "object.container.storageFolder");
        md.put(Metadata.OBJECT_TYPE, "Container");
        md.put("Date", formatDate(folder.lastModified()));
        return md;
    }

    private MediaItemMetadata itemMetadata(String udn, String id, String parentId, File file) {
        LocalMediaFiles.Kind kind = LocalMediaFiles.kindOf(file.getName());
        String mime = LocalMediaFiles.mimeType(file.getName());
        String size = Long.toString(file.length());
        MediaItemMetadata md = new MediaItemMetadata(new Bookmark(udn, id));
        md.put(MediaObjectMetadata.OBJECT_ID, id);
        md.put("parentID", parentId);
        md.put("Title", LocalMediaFiles.baseName(file.getName()));
        md.put("upnp:class", kind.mUpnpClass);
        md.put(Metadata.OBJECT_TYPE, kind.mObjectType);
        md.put("Date", formatDate(file.lastModified()));
        md.put("Resource@Size", size);

        MediaResource r = new MediaResource(md);
        r.put("Resource@URL", Uri.fromFile(file).toString());
        r.put("Resource@ProtocolInfo", LocalMediaFiles.protocolInfo(mime));
        r.put("Resource@MIMEType", mime);
        r.put("Resource@MediaType", kind.mObjectType);
        r.put("Resource@Size", size);
        r.put("Resource@DrmCleartextSize", size);
        if (mime.equals("video/mp4") || mime.equals("video/3gpp") || mime.equals("video/quicktime")
                || mime.equals("audio/mp4")) {
            long ms = LocalMediaFiles.mp4DurationMillis(file);
            if (ms > 0) {
                r.put("Resource@Duration", Long.toString(ms));
            }
        }
        md.addResource("res0", r);

        if (kind == LocalMediaFiles.Kind.VIDEO) {
            File thumb = thumbnailFile(file);
            if (thumb != null && thumb.isFile()) {
                md.put("upnp:albumArtURI", Uri.fromFile(thumb).toString());
            }
        }
        return md;
    }

    private static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Reads the UDN kept in the database folder, or makes and keeps a new one. */
    private static String loadUdn(Context context, LocalServerSettings settings) {
        String dir = null;
        if (settings != null) {
            dir = settings.getOption(LocalServerOption.DATABASE_DIRECTORY);
            if (dir == null) {
                dir = settings.getOption(LocalServerOption.APP_DATA_DIRECTORY);
            }
        }
        File folder = dir != null ? new File(dir) : context.getFilesDir();
        File file = new File(folder, UDN_FILE);
        if (file.isFile()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line = in.readLine();
                if (line != null && line.trim().matches("uuid:[0-9a-fA-F-]+")) {
                    return line.trim();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + file, e);
            } finally {
                closeQuietly(in);
            }
        }
        String udn = "uuid:" + UUID.randomUUID();
        OutputStream out = null;
        try {
            folder.mkdirs();
            out = new FileOutputStream(file);
            out.write((udn + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "Cannot keep the UDN in " + file, e);
        } finally {
            closeQuietly(out);
        }
        return udn;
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
