/*
 * Runs an HTTP server on the loopback address, at a port the system picks. It serves a MediaServer
 * device description at /desc.xml and answers ContentDirectory Browse requests at /ctl from the
 * DIDL-Lite objects given to the constructor. Its description URL is appended to the dlna.devices
 * system property, and stop restores that property to the value read when the object was made.
 */
package jp.co.gartalin.fsdlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second media server for the tests, on loopback, for what the minidlna server can't show
 * (parental ratings, audio and image items, other date forms): a device description and a
 * ContentDirectory whose root "0" holds the given DIDL-Lite objects.
 */
public final class FakeRecorder {

    public static final String UDN = "uuid:0f0e0d0c-0000-4000-8000-00000000fa4e";
    public static final String NAME = "SecondRecorder";

    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * ENVELOPE opens the SOAP Envelope and Body but closes neither; each user appends its own body
     * and the closing tags.
     */
    static final String ENVELOPE = "<?xml version=\"1.0\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
    /**
     * Declares the default DIDL-Lite namespace and the dc and upnp prefixes, so the given objects
     * can use dc:title and upnp:class as they stand.
     */
    private static final String DIDL_OPEN = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

    private final HttpServer mServer;
    private final String[] mObjects;
    /**
     * Field initializers run before the constructor body, so this holds the property value before
     * this server adds its URL.
     */
    private final String mDevicesBefore = System.getProperty("dlna.devices");

    /** Starts the server and adds it to the SDK stand-in's device list (before the service opens). */
    public FakeRecorder(String... objects) throws IOException {
        mObjects = objects;
        // Port 0 lets the system choose a free port, which url reads back through getAddress; a
        // backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/desc.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                        + "<friendlyName>" + NAME + "</friendlyName><manufacturer>test</manufacturer>"
                        + "<modelName>test</modelName><UDN>" + UDN + "</UDN><serviceList><service>"
                        + "<serviceType>" + CDS + "</serviceType><controlURL>/ctl</controlURL>"
                        + "</service></serviceList></device></root>");
            }
        });
        mServer.createContext("/ctl", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                browse(exchange);
            }
        });
        mServer.start();
        String url = url("/desc.xml");
        // An existing list gets this URL after a comma; with no list set, the URL alone becomes
        // the list.
        System.setProperty("dlna.devices", mDevicesBefore == null ? url : mDevicesBefore + "," + url);
    }

    /** Stops the server and restores the device list (after the service has closed). */
    public void stop() {
        mServer.stop(0);
        if (mDevicesBefore == null) {
            System.clearProperty("dlna.devices");
        } else {
            System.setProperty("dlna.devices", mDevicesBefore);
        }
    }

    /** @return the ContentDirectory control URL */
    public String controlUrl() {
        return url("/ctl");
    }

    private String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + mServer.getAddress().getPort() + path;
    }

    /** BrowseDirectChildren of "0" answers every object, BrowseMetadata the one with the id. */
    private void browse(HttpExchange exchange) throws IOException {
        String request = new String(read(exchange.getRequestBody()), "UTF-8");
        String id = find(request, "ObjectID");
        boolean children = "BrowseDirectChildren".equals(find(request, "BrowseFlag"));
        StringBuilder didl = new StringBuilder(DIDL_OPEN);
        int count = 0;
        for (String object : mObjects) {
            // Children are listed only for the root id "0", and any other id gives an empty
            // result. For another flag, the match needs id="X" preceded by a space, so
            // parentID="X" does not match.
            if (children ? "0".equals(id) : object.contains(" id=\"" + id + "\"")) {
                didl.append(object);
                count++;
            }
        }
        didl.append("</DIDL-Lite>");
        // & is replaced first so that the & of the later &lt; and &gt; is not escaped again: a&b<c
        // becomes a&amp;b&lt;c, while the other order would give &amp;lt;.
        String escaped = didl.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        answer(exchange, ENVELOPE + "<u:BrowseResponse xmlns:u=\"" + CDS + "\"><Result>" + escaped + "</Result>"
                + "<NumberReturned>" + count + "</NumberReturned><TotalMatches>" + count + "</TotalMatches>"
                + "<UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>");
    }

    private static String find(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        // Returns the text of the first such element, or null when it is absent; only &amp; is
        // turned back into &.
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        // Headers, including the Content-Type set above, are sent here, so they must be set first;
        // the fixed length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
