// Part of the stand-in for the outside DLNA SDK: discovery of media servers from the configured device descriptions.
package com.pv.twonky.mediacontrol;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.impl.TwonkyLocalServer;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finds media servers. There is no multicast search: the device description URLs come from the
 * system property {@value #DEVICES_PROPERTY} (comma-separated). Each is read at start, on
 * {@link #rescan()} and every {@value #RESCAN_SECONDS} s; a media server that appears is reported
 * as detected, one that no longer answers as lost. The embedded local server is reported while it
 * runs. Events are delivered on the discovery thread.
 */
final class ServerRegistry {

    private static final String TAG = "ServerRegistry";

    /** System property listing device description URLs. */
    static final String DEVICES_PROPERTY = "dlna.devices";

    private static final long RESCAN_SECONDS = 15;

    /** A remote media server as read from its device description. */
    static final class RemoteServer {
        final String mUdn;
        final URL mDescriptionUrl;
        final URL mControlUrl;
        final ServerMetadata mMetadata;

        RemoteServer(String udn, URL descriptionUrl, URL controlUrl, ServerMetadata metadata) {
            mUdn = udn;
            mDescriptionUrl = descriptionUrl;
            mControlUrl = controlUrl;
            mMetadata = metadata;
        }

        /** @return a copy of the device metadata */
        ServerMetadata copyMetadata() {
            ServerMetadata md = new ServerMetadata(mMetadata.getBookmark());
            md.putAll(mMetadata);
            return md;
        }
    }

    private static final Object sLock = new Object();
    /** Remote servers found, by UDN. */
    private static final Map<String, RemoteServer> sRemote =
            new LinkedHashMap<String, RemoteServer>();
    /** Bookmark of the local server while it is reported. */
    private static Bookmark sLocalBookmark;
    /** Contexts with listeners. */
    private static final List<ServerContext> sContexts = new ArrayList<ServerContext>();
    private static ScheduledExecutorService sExecutor;

    private ServerRegistry() {
    }

    /** Starts discovery: a scan now and then every RESCAN_SECONDS. */
    static void start() {
        synchronized (sLock) {
            if (sExecutor != null) {
                return;
            }
            sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "pv-discovery");
                    t.setDaemon(true);
                    return t;
                }
            });
            sExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    scan();
                }
            }, 0, RESCAN_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Ends discovery and forgets the servers found. */
    static void stop() {
        synchronized (sLock) {
            if (sExecutor != null) {
                sExecutor.shutdownNow();
                sExecutor = null;
            }
            sRemote.clear();
            sLocalBookmark = null;
        }
    }

    /** Reads the device descriptions again (soon, on the discovery thread). */
    static void rescan() {
        post(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        });
    }

    /** Registers a context whose listeners get discovery events. */
    static void register(ServerContext sc) {
        synchronized (sLock) {
            if (!sContexts.contains(sc)) {
                sContexts.add(sc);
            }
        }
    }

    /** Stops sending discovery events to a context. */
    static void unregister(ServerContext sc) {
        synchronized (sLock) {
            sContexts.remove(sc);
        }
    }

    /** Sends onServerDetected for every known server to the context's listeners. */
    static void fireKnown(final ServerContext sc) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Bookmark b : knownBookmarks()) {
                    sc.dispatchDetected(b);
                }
            }
        });
    }

    /**
     * @param udn a UDN
     * @return the remote server with that UDN: the one found, else the configured descriptions
     *         read now; null when none answers with that UDN
     */
    static RemoteServer findRemote(String udn) {
        synchronized (sLock) {
            RemoteServer s = sRemote.get(udn);
            if (s != null) {
                return s;
            }
        }
        return readConfigured().get(udn);
    }

    /** @return the embedded local server, or null before MediaControl.init */
    static TwonkyLocalServer localServer() {
        LocalServer server = MediaControl.getMediaServer();
        return server instanceof TwonkyLocalServer ? (TwonkyLocalServer) server : null;
    }

    private static List<Bookmark> knownBookmarks() {
        List<Bookmark> result = new ArrayList<Bookmark>();
        synchronized (sLock) {
            if (sLocalBookmark != null) {
                result.add(sLocalBookmark);
            }
            for (RemoteServer s : sRemote.values()) {
                result.add(s.mMetadata.getBookmark());
            }
        }
        return result;
    }

    private static void post(Runnable r) {
        synchronized (sLock) {
            if (sExecutor == null) {
                return;
            }
            try {
                sExecutor.execute(r);
            } catch (RejectedExecutionException e) {
                Log.d(TAG, "Discovery stopped");
            }
        }
    }

    /** One discovery pass; runs on the discovery thread. */
    private static void scan() {
        try {
            scanLocal();
            scanRemote();
        } catch (RuntimeException e) {
            Log.e(TAG, "Discovery failed", e);
        }
    }

    private static void scanLocal() {
        TwonkyLocalServer server = localServer();
        Bookmark now = server != null && server.isRunning() ? new Bookmark(server.getUdn(), null)
                : null;
        Bookmark before;
        synchronized (sLock) {
            before = sLocalBookmark;
            sLocalBookmark = now;
        }
        if (before != null && !before.equals(now)) {
            fire(before, false);
        }
        if (now != null && !now.equals(before)) {
            fire(now, true);
        }
    }

    private static void scanRemote() {
        Map<String, RemoteServer> found = readConfigured();
        List<Bookmark> lost = new ArrayList<Bookmark>();
        List<Bookmark> detected = new ArrayList<Bookmark>();
        synchronized (sLock) {
            if (sExecutor == null) {
                return;
            }
            for (RemoteServer s : new ArrayList<RemoteServer>(sRemote.values())) {
                if (!found.containsKey(s.mUdn)) {
                    sRemote.remove(s.mUdn);
                    lost.add(s.mMetadata.getBookmark());
                }
            }
            for (RemoteServer s : found.values()) {
                if (sRemote.put(s.mUdn, s) == null) {
                    detected.add(s.mMetadata.getBookmark());
                }
            }
        }
        for (Bookmark b : lost) {
            fire(b, false);
        }
        for (Bookmark b : detected) {
            fire(b, true);
        }
    }

    private static void fire(Bookmark b, boolean detected) {
        Log.i(TAG, (detected ? "Server detected: " : "Server lost: ") + b);
        List<ServerContext> contexts;
        synchronized (sLock) {
            contexts = new ArrayList<ServerContext>(sContexts);
        }
        for (ServerContext sc : contexts) {
            if (detected) {
                sc.dispatchDetected(b);
            } else {
                sc.dispatchLost(b);
            }
        }
    }

    /** @return the media servers of the configured device descriptions that answer now, by UDN */
    private static Map<String, RemoteServer> readConfigured() {
        Map<String, RemoteServer> found = new LinkedHashMap<String, RemoteServer>();
        for (URL url : configuredUrls()) {
            try {
                for (RemoteServer s : readDescription(url)) {
                    found.put(s.mUdn, s);
                }
            } catch (IOException e) {
                Log.d(TAG, "No answer from " + url + ": " + e.getMessage());
            }
        }
        return found;
    }

    private static List<URL> configuredUrls() {
        List<URL> result = new ArrayList<URL>();
        String prop = System.getProperty(DEVICES_PROPERTY);
        if (prop == null) {
            return result;
        }
        for (String s : prop.split(",")) {
            s = s.trim();
            if (s.length() == 0) {
                continue;
            }
            try {
                result.add(new URL(s));
            } catch (MalformedURLException e) {
                Log.e(TAG, "Bad device description URL: " + s);
            }
        }
        return result;
    }

    /**
     * Reads a device description and returns the media servers in it (the root device or
     * embedded devices) that have a ContentDirectory service.
     */
    static List<RemoteServer> readDescription(URL url) throws IOException {
        XmlSupport.HttpResult result = XmlSupport.request(url, null, null);
        if (result.mStatus != 200) {
            throw new IOException("HTTP " + result.mStatus);
        }
        Document doc = XmlSupport.parse(result.mBody);
        Element root = doc.getDocumentElement();
        URL base = url;
        String urlBase = XmlSupport.childText(root, "URLBase");
        if (urlBase != null && urlBase.length() > 0) {
            base = new URL(urlBase);
        }
        List<RemoteServer> servers = new ArrayList<RemoteServer>();
        Element device = XmlSupport.firstChild(root, "device");
        if (device != null) {
            collectServers(device, url, base, servers);
        }
        return servers;
    }

    private static void collectServers(Element device, URL url, URL base,
            List<RemoteServer> out) throws MalformedURLException {
        String type = XmlSupport.childText(device, "deviceType");
        String udn = XmlSupport.childText(device, "UDN");
        if (type != null && type.indexOf(":MediaServer:") >= 0 && udn != null
                && udn.length() > 0) {
            URL control = null;
            Element services = XmlSupport.firstChild(device, "serviceList");
            if (services != null) {
                for (Element service : XmlSupport.childElements(services)) {
                    String serviceType = XmlSupport.childText(service, "serviceType");
                    String controlUrl = XmlSupport.childText(service, "controlURL");
                    if (serviceType != null && serviceType.indexOf(":ContentDirectory:") >= 0
                            && controlUrl != null) {
                        control = new URL(base, controlUrl);
                        break;
                    }
                }
            }
            if (control != null) {
                ServerMetadata md = new ServerMetadata(new Bookmark(udn, null));
                for (Element e : XmlSupport.childElements(device)) {
                    if (XmlSupport.childElements(e).isEmpty()) {
                        md.put(XmlSupport.localName(e), e.getTextContent().trim());
                    }
                }
                String friendlyName = md.get("friendlyName");
                if (friendlyName != null) {
                    md.put("Title", friendlyName);
                }
                md.put(Metadata.OBJECT_TYPE, "Device");
                md.put(DeviceMetadata.IS_INTERNAL_DEVICE, "false");
                md.put(DeviceMetadata.IS_LOCAL_DEVICE, "false");
                md.put("DescriptionURL", url.toString());
                out.add(new RemoteServer(udn, url, control, md));
            } else {
                Log.i(TAG, "Media server without ContentDirectory: " + udn);
            }
        }
        Element list = XmlSupport.firstChild(device, "deviceList");
        if (list != null) {
            for (Element child : XmlSupport.childElements(list)) {
                if ("device".equals(XmlSupport.localName(child))) {
                    collectServers(child, url, base, out);
                }
            }
        }
    }
}
