// Stand-in for the outside DLNA SDK's ServerContext: a browse cursor on one media server, and server discovery events.
package com.pv.twonky.mediacontrol;

import com.pv.twonky.localserver.impl.TwonkyLocalServer;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A browse cursor on a media server. {@link #goBookmark(Bookmark)} puts the cursor on a server,
 * a container or an item; {@link #goDirectory()} lists the children of the container at the
 * cursor (the root "0" for a server); {@link #goIndex(int)} moves to one of them. Remote servers
 * are reached through ContentDirectory Browse; the embedded local server directly.
 * <p>
 * Listeners added here get the discovery events of media servers on a thread of the SDK.
 */
public class ServerContext {

    private static final String TAG = "ServerContext";

    /** Children asked for per Browse call. */
    private static final int PAGE_SIZE = 200;
    /** Root container id of every ContentDirectory. */
    private static final String ROOT_ID = "0";

    private final List<ServerStatusListener> mListeners = new ArrayList<ServerStatusListener>();

    /** UDN of the server at the cursor, or null. */
    private String mUdn;
    /** The remote server at the cursor, or null. */
    private ServerRegistry.RemoteServer mRemote;
    /** The local server when it is the one at the cursor, or null. */
    private TwonkyLocalServer mLocal;
    /** Metadata of a device that is not a media server (a renderer), or null. */
    private DeviceMetadata mOtherDevice;
    /** Id of the object at the cursor, or null when the cursor is on the device. */
    private String mObjectId;
    /** Metadata of the object at the cursor, or null when the cursor is on the device. */
    private Metadata mObject;
    /** Children listed by the last goDirectory, or null. */
    private List<Metadata> mChildren;
    private boolean mRatingContent;

    ServerContext() {
    }

    /**
     * Puts the cursor on a server, a container or an item.
     *
     * @param bookmark where to go
     * @return false when the server or the object can't be reached
     */
    public synchronized boolean goBookmark(Bookmark bookmark) {
        reset();
        if (bookmark == null) {
            return fail("goBookmark: null bookmark");
        }
        String udn = bookmark.getUdn();
        TwonkyLocalServer local = ServerRegistry.localServer();
        if (local != null && udn.equals(local.getUdn())) {
            if (!local.isRunning()) {
                return fail("goBookmark: local server not running");
            }
            mLocal = local;
        } else {
            mRemote = ServerRegistry.findRemote(udn);
            if (mRemote == null) {
                if (bookmark.getObjectId() == null) {
                    mOtherDevice = loadOtherDevice(bookmark);
                    if (mOtherDevice != null) {
                        mUdn = udn;
                        return ok("goBookmark: device " + udn);
                    }
                }
                return fail("goBookmark: server not found: " + udn);
            }
        }
        mUdn = udn;
        if (bookmark.getObjectId() == null) {
            return ok("goBookmark: server " + udn);
        }
        Metadata md = loadObject(bookmark.getObjectId());
        if (md == null) {
            return false;
        }
        mObjectId = bookmark.getObjectId();
        mObject = md;
        return ok("goBookmark: " + bookmark);
    }

    /**
     * Lists the children of the container at the cursor (the root container when the cursor is
     * on a server). The cursor stays on the container.
     *
     * @return false when the cursor is on no container or the server can't be reached
     */
    public synchronized boolean goDirectory() {
        mChildren = null;
        if (mLocal == null && mRemote == null) {
            return fail("goDirectory: no server");
        }
        if (mObject != null && !(mObject instanceof MediaContainerMetadata)) {
            return fail("goDirectory: not a container: " + mObjectId);
        }
        String dirId = mObjectId != null ? mObjectId : ROOT_ID;
        List<Metadata> children;
        if (mLocal != null) {
            children = mLocal.browse(dirId);
            if (children == null) {
                return fail("goDirectory: local server can't list " + dirId);
            }
        } else {
            children = browseChildren(dirId);
            if (children == null) {
                return false;
            }
        }
        List<Metadata> shown = new ArrayList<Metadata>(children.size());
        for (Metadata md : children) {
            if (mRatingContent || ratingOf(md) <= 0) {
                shown.add(md);
            }
        }
        mChildren = shown;
        return ok("goDirectory: " + dirId + " (" + shown.size() + ")");
    }

    /** @return the number of children listed by the last goDirectory */
    public synchronized int getCount() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * Moves the cursor to a child listed by the last goDirectory.
     *
     * @param index child number
     * @return false when there is no such child
     */
    public synchronized boolean goIndex(int index) {
        if (mChildren == null || index < 0 || index >= mChildren.size()) {
            return fail("goIndex: no child " + index);
        }
        Metadata md = mChildren.get(index);
        mObject = md;
        mObjectId = md.get(MediaObjectMetadata.OBJECT_ID);
        if (mObjectId == null && md.getBookmark() != null) {
            mObjectId = md.getBookmark().getObjectId();
        }
        return ok("goIndex: " + index);
    }

    /** @return true when the cursor is on a container or on a server */
    public synchronized boolean isDirectory() {
        if (mObject == null) {
            return mLocal != null || mRemote != null;
        }
        return mObject instanceof MediaContainerMetadata;
    }

    /**
     * @return the metadata of the object at the cursor (MediaContainerMetadata or
     *         MediaItemMetadata), or the device metadata when the cursor is on a device
     */
    public synchronized Metadata loadMetadata() {
        if (mObject != null) {
            ok("loadMetadata: " + mObjectId);
            return mObject;
        }
        if (mOtherDevice != null) {
            ok("loadMetadata: device " + mUdn);
            return mOtherDevice;
        }
        return loadDeviceMetadata();
    }

    /** @return the metadata of the server at the cursor, or null */
    public synchronized ServerMetadata loadDeviceMetadata() {
        ServerMetadata md = null;
        if (mLocal != null) {
            md = mLocal.loadDeviceMetadata();
        } else if (mRemote != null) {
            md = mRemote.copyMetadata();
        }
        if (md == null) {
            fail("loadDeviceMetadata: no server");
        } else {
            ok("loadDeviceMetadata: " + mUdn);
        }
        return md;
    }

    /**
     * @param type kind of thumbnail
     * @param mimeType wanted MIME type (not used: the server's own choice is returned)
     * @param size wanted size (not used)
     * @param exact whether the size must match (not used)
     * @return the item's upnp:albumArtURI, or null when it has none
     */
    public synchronized ThumbnailInfo getBestThumbnailUri(ThumbnailType type, String mimeType,
            int size, boolean exact) {
        if (mObject == null || type != ThumbnailType.ITEM_ON_SERVER) {
            return null;
        }
        String uri = mObject.getValue("upnp:albumArtURI", 0);
        if (uri == null || uri.length() == 0) {
            return null;
        }
        if (mRemote != null) {
            try {
                uri = new URL(mRemote.mDescriptionUrl, uri).toString();
            } catch (MalformedURLException e) {
                Log.d(TAG, "Bad thumbnail URI: " + uri);
            }
        }
        return new ThumbnailInfo(uri);
    }

    /**
     * @param objectId an object id on the server at the cursor
     * @return a bookmark of that object, or null when no server is selected or the id is empty
     */
    public synchronized Bookmark createBookmark(String objectId) {
        if (mUdn == null || mOtherDevice != null || objectId == null || objectId.length() == 0) {
            fail("createBookmark: " + objectId);
            return null;
        }
        ok("createBookmark: " + objectId);
        return new Bookmark(mUdn, objectId);
    }

    /**
     * Deletes the object at the cursor (DestroyObject on a remote server; the local server
     * deletes the file).
     *
     * @return true when it was deleted
     */
    public synchronized boolean deleteObject() {
        if (mObjectId == null) {
            return fail("deleteObject: no object at the cursor");
        }
        if (mLocal != null) {
            if (!mLocal.deleteObject(mObjectId)) {
                return fail("deleteObject: local server refused " + mObjectId);
            }
        } else if (mRemote != null) {
            try {
                new ContentDirectoryClient(mRemote.mControlUrl).destroyObject(mObjectId);
            } catch (IOException e) {
                return fail("deleteObject: " + e.getMessage());
            }
        } else {
            return fail("deleteObject: no server");
        }
        String deleted = mObjectId;
        mObject = null;
        mObjectId = null;
        mChildren = null;
        return ok("deleteObject: " + deleted);
    }

    /**
     * Lets objects carrying a parental rating (upnp:rating above 0) appear in the children
     * listed by goDirectory; without this call they are left out.
     *
     * @return true
     */
    public synchronized boolean enableRatingContentBrowsing() {
        mRatingContent = true;
        return ok("enableRatingContentBrowsing");
    }

    /** Adds a listener of server discovery events. */
    public void addServerStatusListener(ServerStatusListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        ServerRegistry.register(this);
    }

    /** Removes a listener of server discovery events. */
    public void removeServerStatusListener(ServerStatusListener listener) {
        boolean empty;
        synchronized (mListeners) {
            mListeners.remove(listener);
            empty = mListeners.isEmpty();
        }
        if (empty) {
            ServerRegistry.unregister(this);
        }
    }

    /** Sends onServerDetected for every server already known to this context's listeners. */
    public void fireKnownServers() {
        ServerRegistry.fireKnown(this);
    }

    /** Releases the context: its listeners and its cursor. */
    public void close() {
        synchronized (mListeners) {
            mListeners.clear();
        }
        ServerRegistry.unregister(this);
        synchronized (this) {
            reset();
            mRatingContent = false;
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("ServerContext[");
        if (mUdn == null) {
            sb.append("no server");
        } else {
            sb.append(mObjectId == null ? mUdn : new Bookmark(mUdn, mObjectId).toString());
            sb.append(mLocal != null ? ", local" : mRemote != null ? ", remote" : ", device");
        }
        if (mChildren != null) {
            sb.append(", ").append(mChildren.size()).append(" children");
        }
        if (mRatingContent) {
            sb.append(", rating content");
        }
        return sb.append(']').toString();
    }

    /** Calls onServerDetected of the listeners (on the caller's thread, a thread of the SDK). */
    void dispatchDetected(Bookmark bookmark) {
        for (ServerStatusListener l : listeners()) {
            try {
                l.onServerDetected(this, bookmark);
            } catch (RuntimeException e) {
                Log.e(TAG, "onServerDetected failed", e);
            }
        }
    }

    /** Calls onServerLost of the listeners (on the caller's thread, a thread of the SDK). */
    void dispatchLost(Bookmark bookmark) {
        for (ServerStatusListener l : listeners()) {
            try {
                l.onServerLost(this, bookmark);
            } catch (RuntimeException e) {
                Log.e(TAG, "onServerLost failed", e);
            }
        }
    }

    private List<ServerStatusListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<ServerStatusListener>(mListeners);
        }
    }

    private void reset() {
        mUdn = null;
        mRemote = null;
        mLocal = null;
        mOtherDevice = null;
        mObjectId = null;
        mObject = null;
        mChildren = null;
    }

    /** Loads one object of the server at the cursor; null (and the last result set) on failure. */
    private Metadata loadObject(String objectId) {
        if (mLocal != null) {
            Metadata md = mLocal.loadMetadata(objectId);
            if (md == null) {
                fail("goBookmark: local server has no " + objectId);
            }
            return md;
        }
        try {
            ContentDirectoryClient.BrowseResult r =
                    new ContentDirectoryClient(mRemote.mControlUrl).browse(objectId, false, 0, 0);
            List<MediaObjectMetadata> objects = DidlParser.parse(r.mDidl, mUdn);
            if (objects.isEmpty()) {
                fail("goBookmark: no object " + objectId);
                return null;
            }
            return objects.get(0);
        } catch (IOException e) {
            fail("goBookmark: " + objectId + ": " + e.getMessage());
            return null;
        }
    }

    /** Lists a container of the remote server page by page; null on failure. */
    private List<Metadata> browseChildren(String dirId) {
        ContentDirectoryClient client = new ContentDirectoryClient(mRemote.mControlUrl);
        List<Metadata> result = new ArrayList<Metadata>();
        int start = 0;
        try {
            while (true) {
                ContentDirectoryClient.BrowseResult r =
                        client.browse(dirId, true, start, PAGE_SIZE);
                List<MediaObjectMetadata> page = DidlParser.parse(r.mDidl, mUdn);
                result.addAll(page);
                start += page.size();
                if (page.isEmpty() || (r.mTotalMatches > 0 && start >= r.mTotalMatches)
                        || (r.mTotalMatches == 0 && page.size() < PAGE_SIZE)) {
                    break;
                }
            }
        } catch (IOException e) {
            fail("goDirectory: " + dirId + ": " + e.getMessage());
            return null;
        }
        return result;
    }

    /** Device metadata of a device that is not a media server (a renderer), or null. */
    private static DeviceMetadata loadOtherDevice(Bookmark bookmark) {
        RendererContext rc = MediaControl.createRendererContext();
        try {
            rc.goBookmark(bookmark);
            return rc.loadDeviceMetadata();
        } finally {
            rc.close();
        }
    }

    /**
     * Loads an item from its bookmark through a context of its own, as the SDK's renderer and
     * download helper do.
     *
     * @return the item's metadata, or null when the bookmark is null, unreachable or no item
     */
    public static MediaItemMetadata loadItem(Bookmark item) {
        if (item == null) {
            return null;
        }
        ServerContext sc = MediaControl.createServerContext();
        try {
            if (!sc.goBookmark(item)) {
                return null;
            }
            Metadata md = sc.loadMetadata();
            return md instanceof MediaItemMetadata ? (MediaItemMetadata) md : null;
        } finally {
            sc.close();
        }
    }

    /** @return the object's upnp:rating as a number, 0 when absent or not a number */
    static int ratingOf(Metadata md) {
        String rating = md.getValue("upnp:rating", 0);
        if (rating == null) {
            return 0;
        }
        try {
            return Integer.decode(rating.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean ok(String message) {
        MediaControlResult.setLastResult(new MediaControlResult(MediaControlResult.OK, message));
        return true;
    }

    private static boolean fail(String message) {
        Log.d(TAG, message);
        MediaControlResult.setLastResult(
                new MediaControlResult(MediaControlResult.ERROR, message));
        return false;
    }
}
