// Part of the stand-in for the outside DLNA SDK: XML parsing (entity resolution off) and HTTP helpers of the control point.
package com.pv.twonky.mediacontrol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML and HTTP helpers. HTTP requests run on a thread of the SDK (never on the caller's thread,
 * which may be the UI thread); the caller waits for the answer.
 */
final class XmlSupport {

    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int READ_TIMEOUT_MS = 15000;

    private static final ExecutorService sHttpExecutor = Executors.newCachedThreadPool(
            new ThreadFactory() {
                private int mCount;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "pv-http-" + (++mCount));
                    t.setDaemon(true);
                    return t;
                }
            });

    private XmlSupport() {
    }

    /** An HTTP answer: status code and body (the error body for a failed status). */
    static final class HttpResult {
        final int mStatus;
        final byte[] mBody;

        HttpResult(int status, byte[] body) {
            mStatus = status;
            mBody = body;
        }
    }

    /**
     * @param url address
     * @param soapAction value of the SOAPACTION header for a POST, or null for a GET
     * @param body request body for a POST, or null
     * @return the answer
     * @throws IOException when the server can't be reached
     */
    static HttpResult request(final URL url, final String soapAction, final byte[] body)
            throws IOException {
        Future<HttpResult> f = sHttpExecutor.submit(new Callable<HttpResult>() {
            @Override
            public HttpResult call() throws IOException {
                return doRequest(url, soapAction, body);
            }
        });
        try {
            return f.get();
        } catch (InterruptedException e) {
            f.cancel(true);
            Thread.currentThread().interrupt();
            throw new IOException("interrupted: " + url);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(String.valueOf(cause));
        }
    }

    private static HttpResult doRequest(URL url, String soapAction, byte[] body)
            throws IOException {
        // Devices are reached directly, never through a proxy.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            if (soapAction != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in != null ? readAll(in) : new byte[0];
            return new HttpResult(status, data);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Parses XML with a namespace-aware parser that resolves no external entity.
     *
     * @param data the XML bytes
     * @return the document
     * @throws IOException when the bytes are not well-formed XML
     */
    static Document parse(byte[] data) throws IOException {
        return parse(new InputSource(new ByteArrayInputStream(data)));
    }

    /** Parses XML text; see {@link #parse(byte[])}. */
    static Document parse(String text) throws IOException {
        return parse(new InputSource(new StringReader(text)));
    }

    private static Document parse(InputSource source) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities",
                    false);
            trySetFeature(factory,
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(source);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.toString());
        } catch (SAXException e) {
            throw new IOException(e.toString());
        }
    }

    private static void trySetFeature(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException e) {
            // This parser does not know the feature; the entity resolver still applies.
        } catch (RuntimeException e) {
            // Same as above for parsers that throw unchecked exceptions.
        }
    }

    /** @return the local name of a node, also for parsers that leave it null */
    static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    /** @return the element children of a node, in document order */
    static List<Element> childElements(Node parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** @return the first child element with this local name, or null */
    static Element firstChild(Node parent, String localName) {
        for (Element e : childElements(parent)) {
            if (localName.equals(localName(e))) {
                return e;
            }
        }
        return null;
    }

    /** @return the trimmed text of the first child element with this local name, or null */
    static String childText(Node parent, String localName) {
        Element e = firstChild(parent, localName);
        return e != null ? e.getTextContent().trim() : null;
    }

    /** @return the first element with this local name anywhere below the node, or null */
    static Element findDescendant(Node parent, String localName) {
        for (Element e : childElements(parent)) {
            if (localName.equals(localName(e))) {
                return e;
            }
            Element found = findDescendant(e, localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Escapes text for an XML element body. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
