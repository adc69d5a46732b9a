/*
 * Holds the Twonky browsing state: the server list, the renderer list and the content list of the
 * current folder. It persists a default server per Wi-Fi SSID and a last folder per server through
 * the database adapter. openModule restores the saved server, and setting a server drops the
 * content list. setCurrentFolder then builds a new one and can save the folder as a tab-joined id
 * chain that toFolderInfo turns back into folder objects. Copy, move and download hand work to
 * TwonkyDlnaDownloader. Delete runs synchronously with its own canceler, and play intents carrying
 * DIDL-Lite are resolved to a content item.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaItemMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaCancelException;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.ObservableList;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaFileManager;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaService;
import jp.co.gartalin.fsdlna.logic.common.BasicDbAdapter;
import jp.co.gartalin.fsdlna.logic.common.BasicDlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.TaskCanceler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TwonkyDlnaFileManager extends AbstractDlnaFileManager
{
    protected TwonkyServerList   mServerList;
    protected TwonkyRendererList mRendererList;
    protected TwonkyContentList  mContentList;
    protected DlnaFolderInfo     mCurrentFolder;

    /**
     * Wait passed to findServer when restoring the saved server at startup. The intent path uses
     * the much shorter value below so an external play request is not held up.
     */
    private static final long DETECTION_WAITING_TIME = 15 * 1000;
    private static final long DETECTION_INTENT_STARTING_WAITING_TIME = 300;

    /**
     * volatile so a cancel made on another thread is seen by the delete loop that polls it.
     */
    private volatile boolean mDeleteCanceled;

    /**
     * Saved folder ids are the ids of a folder's chain of folders joined by tabs, outermost first.
     */
    private static final String TWONKY_PATH_SEPARATOR = "\t";

    public TwonkyDlnaFileManager(AbstractDlnaService service) {
        super(service);
        mServerList = new TwonkyServerList(service);
        mRendererList = new TwonkyRendererList(service);
    }

    @Override
    public void openModule() throws DlnaServiceException {
        mServerList.addObserver(null);
        mRendererList.addObserver(null);


        // Only a connected Wi-Fi network with a known SSID can have a saved server. Any miss (no
        // SSID, nothing saved, server not found in time) falls through to clearing the current
        // server.
        boolean done = false;
        String ssid = getSsid();
        if (ssid != null && !ssid.isEmpty()) {
            BasicDbAdapter adapter = mService.getDbAdapter();
            String serverId = adapter.getDefaultServer(ssid);
            Logs.debug(this, "getDefaultServer %s, %s", ssid, serverId);
            if (serverId != null && !serverId.isEmpty()) {
                Bookmark bookmark = Bookmark.toBookmark(serverId);
                TwonkyDlnaServerInfo info = mServerList.findServer(bookmark, DETECTION_WAITING_TIME);
                if (info != null) {
                    setCurrentServer(info, false);
                    done = true;
                }
            }
        }
        if (!done) {
            setCurrentServer(null, false);
        }
    }

    /**
     * Returns null when Wi-Fi is not enabled, otherwise the SSID reported by the connection info.
     * Callers use it as the key for the default server.
     */
    private String getSsid() {
        String ssid;
        Context context = mService.getContext();
        WifiManager wiman  =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wiman.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            ssid = null;
        }
        else {
            WifiInfo info = wiman.getConnectionInfo();
            ssid = info.getSSID();
        }
        return ssid;
    }
    private static String toServerId(TwonkyDlnaServerInfo info) {
        return info.getId();
    }

    @Override
    public void closeModule() {
        clearContentList();
        mRendererList.removeObserver(null);
        mServerList.removeObserver(null);
    }

    @Override
    public ObservableList<DlnaServerInfo> getServerList() {
        return mServerList;
    }

    @Override
    public DlnaServerInfo getCurrentServer() {
        return mServerList.getCurrentServer();
    }

    /**
     * Switches the server and then reopens the folder last saved for it. If there is no saved
     * folder or it cannot be opened, the null folder is used instead.
     */
    @Override
    public void setCurrentServer(DlnaServerInfo server, boolean saveIt) throws DlnaServiceException {
        Logs.trace(this, "ENTER %s, %s", server, saveIt);

        setServer(server, saveIt);
        setDefaultFolder(server); // throws DlnaServiceException

        Logs.trace(this, "RETURN");
    }

    /**
     * Unlike setCurrentServer, this opens the server object itself as the folder and ignores any
     * saved last folder.
     */
    @Override
    public void setCurrentServerRoot(DlnaServerInfo server, boolean saveIt) throws DlnaServiceException {
        Logs.trace(this, "ENTER %s, %s", server, saveIt);

        setServer(server, saveIt);

        if (server instanceof TwonkyDlnaServerInfo) {
            setCurrentFolder((TwonkyDlnaServerInfo) server, saveIt);
        }

        Logs.trace(this, "RETURN");
    }

    private void setServer(DlnaServerInfo server, boolean saveIt) throws DlnaServiceException {
        // The cast means only a TwonkyDlnaServerInfo or null may be passed.
        TwonkyDlnaServerInfo twonkyServer = (TwonkyDlnaServerInfo) server;
        mServerList.setCurrentServer(twonkyServer);

        // The default server is recorded only when asked to and when an SSID is known, since the
        // SSID is the lookup key.
        if (server != null && saveIt) {
            BasicDbAdapter adapter = mService.getDbAdapter();
            String ssid = getSsid();
            if (ssid != null) {
                String serverId = server.getId();
                adapter.setDefaultServer(ssid, serverId);
                Logs.debug(this, "setDefaultServer %s, %s", ssid, serverId);
            }
        }

        // Dropping the list is required because setContentList builds a new one only when
        // mContentList is null.
        clearContentList();
    }


    private void setDefaultFolder(DlnaServerInfo server) throws DlnaServiceException {
        if (server != null) {
            TwonkyDlnaServerInfo twonkyServer = (TwonkyDlnaServerInfo)server;
            DlnaFolderInfo info = null;

            BasicDbAdapter adapter = mService.getDbAdapter();
            String serverId = server.getId();
            // A missing or empty saved id leaves info null, which opens the null folder.
            String folderId = adapter.getLastFolder(serverId);
            if (folderId != null && !folderId.isEmpty()) {
                info = toFolderInfo(twonkyServer, folderId);
            }

            try {
                setCurrentFolder(info, false); // throws DlnaServiceException
            }
            catch (DlnaServiceException e) {
                // The first attempt throws when the server is offline, after clearing the current
                // server. Falling back to the null folder still leaves a content list in place.
                setCurrentFolder(null, false);
            }
        }
    }

    /**
     * Rebuilds the folder chain under the server from a saved id. For "S\tA\tB" the split gives
     * [S, A, B]. Index 0 is skipped because the server object itself serves as the root parent, so
     * A is built under the server and B under A, and B is returned. A single-segment id returns
     * null.
     */
    private DlnaFolderInfo toFolderInfo(TwonkyDlnaServerInfo twonkyServer,
            String folderId) {
        Logs.trace(this, "ENTER twonkyServer='%s' folderId='%s'", twonkyServer, folderId);

        String[] paths = folderId.split(TWONKY_PATH_SEPARATOR);
        DlnaFolderInfo parent = twonkyServer;
        DlnaFolderInfo info   = null;
        for (int i = 1; i < paths.length; ++i) {
            String id = paths[i];
            Logs.debug(this, "id %s", id);
            Bookmark bookmark = Bookmark.toBookmark(id);
            info = new TwonkyDlnaFolderInfo(twonkyServer, (TwonkyDlnaInfo)parent, bookmark);
            parent = info;
        }

        Logs.trace(this, "RETURN %s", info);
        return info;
    }

    /**
     * Collects ids from the folder upward while each node is a DlnaFolderInfo, then writes them
     * outermost first. For B in A in S, ids are [B, A, S], the builder holds "\tS\tA\tB", and the
     * result is "S\tA\tB". len presizes the builder with one separator per id.
     */
    private String toFolderId(TwonkyDlnaServerInfo server, DlnaFolderInfo folder) {
        Logs.trace(this, "ENTER server='%s', folder='%s'", server, folder);

        List<String> ids = new ArrayList<String>();
        DlnaInfo info = folder;
        int len = 0;
        while (info != null && info instanceof DlnaFolderInfo) {
            String id = info.getId();
            ids.add(id);
            len  += id.length() + 1;
            info = ((DlnaFolderInfo) info).getParentInfo();
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = ids.size() - 1; i >= 0; --i) {
            sb.append(TWONKY_PATH_SEPARATOR);
            sb.append(ids.get(i));
        }
        // Drops the separator that the loop writes before the first id.
        String result = sb.substring(TWONKY_PATH_SEPARATOR.length());

        Logs.trace(this, "RETURN '%s'", result);
        return result;
    }


    @Override
    public void reloadCurrentFolder() {
        if (mContentList != null) mContentList.reload();
    }

    @Override
    public ObservableList<DlnaRendererInfo> getRendererList() {
        return mRendererList;
    }

    @Override
    public DlnaRendererInfo getCurrentRenderer() {
        return mRendererList.getCurrentRenderer();
    }

    @Override
    public void setCurrentRenderer(DlnaRendererInfo renderer) {
        mRendererList.setCurrentRenderer(renderer);
    }

    protected TwonkyDlnaService getTwonkyService() {
        return (TwonkyDlnaService) mService;
    }

    @Override
    public ObservableList<DlnaObjectInfo> getContentList() {
        return mContentList;
    }

    @Override
    public DlnaFolderInfo getCurrentFolder() {
        // Reads the folder from the content list, so it is null whenever the list has been
        // cleared.
        return (mContentList != null ?
                mContentList.getCurrentFolder() : null);
    }


    @Override
    public void setCurrentFolder(DlnaFolderInfo folder, boolean saveIt) throws DlnaServiceException {
        Logs.trace(this, "ENTER folder='%s', saveIt='%s'", folder, saveIt);

        // A folder on another server switches the current server, saving it if saveIt is set. On
        // the same external server, an offline state clears the server and throws, so the caller
        // never browses a server that is gone.
        if (folder != null) {
            DlnaServerInfo currentServer = mServerList.getCurrentServer();
            DlnaServerInfo folderServer = folder.getServer();
            if (!equals(currentServer, folderServer)) {
                setServer(folderServer, saveIt);
            }
            else if (!currentServer.isInternalDevice()) {
                if (!currentServer.isOnline()) {
                    setCurrentServer(null, false);
                    throw new DlnaServiceException();
                }
            }
        }

        // Clear first so setContentList always builds a fresh list for the new folder, even a null
        // one.
        clearContentList();
        setContentList(folder);

        // Stores the folder's id chain under the server id so setDefaultFolder can restore it next
        // time this server is chosen.
        if (folder != null && saveIt) {
            TwonkyDlnaServerInfo server = mServerList.getCurrentServer();
            BasicDbAdapter adapter = mService.getDbAdapter();
            String serverId = toServerId(server);
            String folderId = toFolderId(server, folder);
            Logs.debug(this, "setLastFolder %s %s", serverId, folderId);
            adapter.setLastFolder(serverId, folderId);
        }

        Logs.trace(this, "RETURN");
    }

    /**
     * Creates the list bound to the current server and the given folder. It does nothing if a list
     * already exists, which is why callers clear first.
     */
    private void setContentList(DlnaFolderInfo folder) throws DlnaServiceException {
        if (mContentList == null) {
            TwonkyContentList list = new TwonkyContentList(getTwonkyService());
            list.setCurrentServer((TwonkyDlnaServerInfo)getCurrentServer());
            list.setCurrentFolder(folder);
            mContentList = list;
            mCurrentFolder = folder;
        }
    }

    private void clearContentList() {
        if (mContentList != null) {
            mContentList = null;
            mCurrentFolder = null;
        }
    }

    @Override
    public List<DlnaFolderInfo> getCurrentPath() {
        Logs.trace(this, "ENTER");
        List<DlnaFolderInfo> result;
        if (mContentList != null) {
            result = mContentList.getCurrentPath();
        }
        else {
            // With no content list the path is an empty immutable list.
            result = Collections.emptyList();
        }
        Logs.trace(this, "RETURN %s", result);
        return result;
    }

    @Override
    public void copy(List<DlnaContentInfo> contentList,
            BasicDlnaTaskInfo         task,
            AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException {
        // Copy is carried out as a plain download of the items.
        download(contentList, task, callback);
    }

    @Override
    public void move(List<DlnaContentInfo> contentList,
            BasicDlnaTaskInfo         task,
            AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException {
        // Move runs the same download as copy; nothing here removes the source items.
        download(contentList, task, callback);
    }

    @Override
    public void download(List<DlnaContentInfo> contentList,
            BasicDlnaTaskInfo         task,
            AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException {
        Logs.trace(this, "ENTER %s, %s, %s", contentList, task, callback);

        TwonkyDlnaService service = (TwonkyDlnaService)mService;
        // The downloader is registered as the task's canceler before it starts, so a cancel can
        // reach the download in flight.
        TwonkyDlnaDownloader downloader = new TwonkyDlnaDownloader(service, task, contentList);
        task.setCanceler(downloader);

        // onSuccess means the first download has started, not that all items are done. Failure
        // means no item in the list was a Twonky item.
        if (downloader.start()) {
            callback.onSuccess(task);
        }
        else {
            callback.onFailure(new DlnaServiceException());
        }
        Logs.trace(this, "RETURN");
    }


    /*
     * Delete
     */
    @Override
    public void delete(List<DlnaContentInfo> contentList,
            BasicDlnaTaskInfo         task,
            AsyncCallback<DlnaTaskInfo> callback)
            throws DlnaServiceException {
        MediaControl.getMediaServer();

        int index = 0;
        // Progress uses 100 units per item. After the 2nd of 4 items it stands at 200 of 400, and
        // non-Twonky items are skipped but still counted.
        task.setProgress(0, contentList.size() * 100);
        mDeleteCanceled = false;
        task.setCanceler(new TaskCanceler() {
            @Override
            public void cancel(BasicDlnaTaskInfo task) {
                mDeleteCanceled = true;
            }
        });
        // The caller gets the task before any deletion happens; the loop below then runs on the
        // calling thread.
        callback.onSuccess(task);

        boolean allOk = true;
        ServerContext sc = MediaControl.createServerContext();
        for (DlnaContentInfo content : contentList) {
            // Cancellation is checked before each item, so the item being deleted when cancel
            // arrives is still finished.
            if (mDeleteCanceled) {
                allOk = false;
                break;
            }

            if (content instanceof TwonkyDlnaContentInfo) {
                TwonkyDlnaContentInfo info = (TwonkyDlnaContentInfo) content;
                Bookmark bookmark = info.getBookmark();

                // A single ServerContext is reused for every item and closed once after the loop.
                sc.goBookmark(bookmark);
                boolean ok = sc.deleteObject() ;
                allOk = allOk && ok;
            }
            ++index;
            task.setProgress(index * 100, contentList.size() * 100);
        }
        sc.close();

        task.setFinished();
        // A cancel is recorded on the task as DlnaCancelException and any other failure as a
        // generic error. In both cases the method also throws to its caller.
        if (!allOk) {
            DlnaServiceException err;
            if (mDeleteCanceled) {
                err = new DlnaCancelException();
            }
            else {
                err = new DlnaServiceException();
            }
            task.setError(err);
            Logs.error(this, "delete error");
            throw new DlnaServiceException();
        }
        task.setFinished();
    }

    @Override
    public DlnaContentInfo parsePlayIntent(Intent intent) {
        DlnaContentInfo info;
        try {
            info = doParsePlayIntent(intent);
            Logs.debug(this, "EXTERNAL INTENT ACCEPTED %s", ( info != null ? info.getDisplayName() : "ERROR")) ;
        }
        catch (ParserConfigurationException e) {
            Logs.warn(this, "ParserConfigurationException");
            info = null;
        }
        catch (SAXException e) {
            Logs.warn(this, "SAXException");
            info = null;
        }
        catch (IOException e) {
            Logs.warn(this, "IOException");
            info = null;
        }
        catch (Exception e) {
            Logs.warn(this, "Exception");
            e.printStackTrace();
            info = null;
        }

        return info;
    }
    /**
     * Reads the extras serverUDN, didl, index, seek_to_time and parental. The server must appear
     * within the short intent wait and is then made current and saved as the default. A missing
     * server yields null, and malformed extras throw.
     */
    private DlnaContentInfo doParsePlayIntent(Intent intent)
            throws ParserConfigurationException, SAXException, IOException {
        TwonkyDlnaContentInfo contentInfo;

        Bundle bundle = intent.getExtras();

        String udn = bundle.getString("serverUDN");
        if (udn == null || udn.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Logs.debug(this, "serverUDN [%s]", udn);

        Bookmark serverBookmark = Bookmark.toBookmark(udn);
        // This new object wraps the UDN bookmark, and the content item is attached to it rather
        // than to the list entry found next.
        TwonkyDlnaServerInfo server = new TwonkyDlnaServerInfo(serverBookmark);
        TwonkyDlnaServerInfo info = mServerList.findServer(serverBookmark, DETECTION_INTENT_STARTING_WAITING_TIME);

        if (info != null) {
            try {
                setCurrentServer(info, true); // throws DlnaServiceException
            }
            catch (DlnaServiceException e) {
                Logs.error(this, "setCurrentServer error " + info);
                return null;
            }

            String didlStr = bundle.getString("didl");
            if (didlStr == null || didlStr.isEmpty()) {
                throw new IllegalArgumentException();
            }
            Logs.debug(this, "didlStr [%s]", didlStr);

            // Missing int or long extras read as 0.
            int index = bundle.getInt("index");
            long seekPoint = bundle.getLong("seek_to_time");
            int ratingAge = bundle.getInt("parental");

            // getBytes uses the platform default charset when turning the DIDL text into bytes for
            // the parser.
            byte[] didlBytes = didlStr.getBytes();
            ByteArrayInputStream bi = new ByteArrayInputStream(didlBytes);
            DocumentBuilder builder = mService.getDocumentBuilder();
            // the DIDL text comes from another app; never resolve external entities
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(bi);

            Element didl = doc.getDocumentElement();
            if (!"DIDL-Lite".equals(didl.getTagName())) {
                throw new IllegalArgumentException();
            }

            NodeList childList = didl.getChildNodes();
            // index counts every child node of the root, which may include text nodes, so it must
            // land exactly on an element.
            if (index < 0 || index >= childList.getLength()) {
                throw new IllegalArgumentException();
            }

            Node childNode = childList.item(index);
            if (! (childNode instanceof Element)) {
                throw new IllegalArgumentException();
            }

            Element item = (Element)childNode;
            if (!"item".equals(item.getTagName())) {
                throw new IllegalArgumentException();
            }

            // The item's id attribute is the object id that is turned into a bookmark on the
            // server below.
            String objectId = item.getAttribute("id");
            Logs.debug(this, "objectId  [%s]", objectId);


            // Navigates to the server bookmark, then its directory, then a bookmark built from the
            // object id, and loads that item's metadata. Each failing step logs and yields null,
            // and the context is closed whatever happens.
            ServerContext sc = MediaControl.createServerContext();
            try {
                if (!sc.goBookmark(serverBookmark)) {
                    Logs.error(this, "go bookmark error %s", serverBookmark);
                    contentInfo = null;
                }
                else if (!sc.goDirectory()) {
                    Logs.error(this, "go directory error %s", serverBookmark);
                    contentInfo = null;
                }
                else {
                    Bookmark contentBookmark = sc.createBookmark(objectId);
                    if (contentBookmark == null) {
                        Logs.error(this, "create bookmark error %s", objectId);
                        contentInfo = null;
                    }
                    else if (!sc.goBookmark(contentBookmark)) {
                        Logs.error(this, "go content bookmark error %s", contentBookmark);
                        contentInfo = null;
                    }
                    else {
                        MediaItemMetadata md = (MediaItemMetadata)sc.loadMetadata();
                        contentInfo = new TwonkyDlnaContentInfo(server, null, md);
                        // Carries the parental rating and seek point from the intent onto the item
                        // for the player.
                        contentInfo.setIntentRating(ratingAge);
                        contentInfo.setSeekPoint(seekPoint);
                    }
                }
            } finally {
                sc.close();
            }
        }
        else {
            contentInfo = null;
        }

        return contentInfo;
    }


    @Override
    public void stopLoading() {
        // Loading can only be stopped while a content list exists.
        if (mContentList != null) {
            mContentList.stopLoading();
        }
    }




}
