// Part of the stand-in for the outside DLNA SDK: turns DIDL-Lite text into Metadata objects.
package com.pv.twonky.mediacontrol;

import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses DIDL-Lite. Each container becomes a {@link MediaContainerMetadata}, each item a
 * {@link MediaItemMetadata}. Child elements are stored under their prefixed name
 * ("upnp:rating", "dc:description", ...), except dc:title, dc:date and upnp:genre, which are
 * stored as "Title", "Date" and "Genre". Each res element becomes a {@link MediaResource}.
 */
final class DidlParser {

    /** Prefixes used for the well-known DIDL namespaces, whatever prefix the server chose. */
    private static final Map<String, String> PREFIXES = new HashMap<String, String>();
    /** Names under which some properties are stored. */
    private static final Map<String, String> ALIASES = new HashMap<String, String>();

    static {
        PREFIXES.put("http://purl.org/dc/elements/1.1/", "dc");
        PREFIXES.put("urn:schemas-upnp-org:metadata-1-0/upnp/", "upnp");
        PREFIXES.put("urn:schemas-dlna-org:metadata-1-0/", "dlna");
        ALIASES.put("dc:title", "Title");
        ALIASES.put("dc:date", "Date");
        ALIASES.put("upnp:genre", "Genre");
    }

    private DidlParser() {
    }

    /**
     * @param didl DIDL-Lite text
     * @param udn UDN of the server the objects belong to
     * @return the objects in document order
     * @throws IOException when the text is not DIDL-Lite
     */
    static List<MediaObjectMetadata> parse(String didl, String udn) throws IOException {
        Document doc = XmlSupport.parse(didl);
        Element root = doc.getDocumentElement();
        if (!"DIDL-Lite".equals(XmlSupport.localName(root))) {
            throw new IOException("not DIDL-Lite: " + root.getNodeName());
        }
        List<MediaObjectMetadata> result = new ArrayList<MediaObjectMetadata>();
        for (Element e : XmlSupport.childElements(root)) {
            String name = XmlSupport.localName(e);
            if ("container".equals(name) || "item".equals(name)) {
                result.add(parseObject(e, udn));
            }
        }
        return result;
    }

    private static MediaObjectMetadata parseObject(Element e, String udn) {
        String id = e.getAttribute("id");
        Bookmark bookmark = new Bookmark(udn, id);
        boolean container = "container".equals(XmlSupport.localName(e));
        MediaObjectMetadata md = container ? new MediaContainerMetadata(bookmark)
                : new MediaItemMetadata(bookmark);
        md.put(MediaObjectMetadata.OBJECT_ID, id);
        copyAttribute(e, "parentID", md, "parentID");
        copyAttribute(e, "restricted", md, "restricted");
        copyAttribute(e, "childCount", md, "childCount");
        copyAttribute(e, "searchable", md, "searchable");

        List<Element> resources = new ArrayList<Element>();
        for (Element child : XmlSupport.childElements(e)) {
            if ("res".equals(XmlSupport.localName(child))) {
                resources.add(child);
                continue;
            }
            String key = keyOf(child);
            addValue(md, key, child.getTextContent().trim());
        }

        String upnpClass = md.get("upnp:class");
        md.put(Metadata.OBJECT_TYPE, objectType(upnpClass, container));

        int index = 0;
        for (Element res : resources) {
            MediaResource r = parseResource(res, md);
            md.addResource("res" + index, r);
            if (index == 0 && r.get("Resource@Size") != null) {
                // Callers read the size of the item itself.
                md.put("Resource@Size", r.get("Resource@Size"));
            }
            index++;
        }
        return md;
    }

    private static MediaResource parseResource(Element res, MediaObjectMetadata owner) {
        MediaResource r = new MediaResource(owner);
        NamedNodeMap attrs = res.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = XmlSupport.localName(a);
            if (a.getNodeName().startsWith("xmlns")) {
                continue;
            }
            String value = a.getValue().trim();
            if ("protocolInfo".equals(name)) {
                r.put("Resource@ProtocolInfo", value);
            } else if ("duration".equals(name)) {
                long ms = parseDuration(value);
                if (ms >= 0) {
                    r.put("Resource@Duration", Long.toString(ms));
                }
            } else if ("size".equals(name)) {
                r.put("Resource@Size", value);
            } else if ("cleartextSize".equals(name)) {
                r.put("Resource@DrmCleartextSize", value);
            } else {
                r.put("Resource@" + name, value);
            }
        }
        r.put("Resource@URL", res.getTextContent().trim());

        String protocolInfo = r.get("Resource@ProtocolInfo");
        if (protocolInfo == null) {
            protocolInfo = "";
            r.put("Resource@ProtocolInfo", protocolInfo);
        }
        String[] fields = protocolInfo.split(":", 4);
        String mime = fields.length >= 3 ? fields[2] : "";
        r.put("Resource@MIMEType", mime);

        String mediaType = mediaTypeOf(contentFormat(mime));
        if (mediaType == null) {
            String type = owner.get(Metadata.OBJECT_TYPE);
            if ("Video".equals(type) || "Audio".equals(type) || "Image".equals(type)) {
                mediaType = type;
            }
        }
        if (mediaType != null) {
            r.put("Resource@MediaType", mediaType);
        }
        if (r.get("Resource@DrmCleartextSize") == null && r.get("Resource@Size") != null
                && !mime.startsWith("application/x-dtcp1")) {
            // Content that is not encrypted is all clear text.
            r.put("Resource@DrmCleartextSize", r.get("Resource@Size"));
        }
        return r;
    }

    /**
     * @param mime a MIME type, for DTCP-IP with a CONTENTFORMAT parameter
     * @return the MIME type of the content itself
     */
    private static String contentFormat(String mime) {
        int i = mime.indexOf("CONTENTFORMAT=");
        if (i < 0) {
            return mime;
        }
        String v = mime.substring(i + "CONTENTFORMAT=".length());
        int end = v.indexOf(';');
        if (end >= 0) {
            v = v.substring(0, end);
        }
        return v.replace("\"", "").trim();
    }

    private static String mediaTypeOf(String mime) {
        if (mime.startsWith("video/")) {
            return "Video";
        } else if (mime.startsWith("audio/")) {
            return "Audio";
        } else if (mime.startsWith("image/")) {
            return "Image";
        }
        return null;
    }

    private static String objectType(String upnpClass, boolean container) {
        if (container) {
            return "Container";
        }
        if (upnpClass != null) {
            if (upnpClass.startsWith("object.item.videoItem")) {
                return "Video";
            } else if (upnpClass.startsWith("object.item.audioItem")) {
                return "Audio";
            } else if (upnpClass.startsWith("object.item.imageItem")) {
                return "Image";
            }
        }
        return "Item";
    }

    /**
     * Parses a DIDL duration "H+:MM:SS[.F+]" or "H+:MM:SS[.F0/F1]".
     *
     * @return milliseconds, or -1 when the text is not a duration
     */
    static long parseDuration(String s) {
        if (s == null) {
            return -1;
        }
        String[] parts = s.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            long h = Long.parseLong(parts[0].trim());
            long m = Long.parseLong(parts[1].trim());
            String sec = parts[2].trim();
            long whole;
            double fraction = 0;
            int dot = sec.indexOf('.');
            if (dot < 0) {
                whole = Long.parseLong(sec);
            } else {
                whole = Long.parseLong(sec.substring(0, dot));
                String frac = sec.substring(dot + 1);
                int slash = frac.indexOf('/');
                if (slash >= 0) {
                    double num = Double.parseDouble(frac.substring(0, slash));
                    double den = Double.parseDouble(frac.substring(slash + 1));
                    fraction = den > 0 ? num / den : 0;
                } else if (frac.length() > 0) {
                    fraction = Double.parseDouble("0." + frac);
                }
            }
            return (h * 3600 + m * 60 + whole) * 1000 + Math.round(fraction * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String keyOf(Element e) {
        String local = XmlSupport.localName(e);
        String prefix = PREFIXES.get(e.getNamespaceURI());
        if (prefix == null) {
            prefix = e.getPrefix();
        }
        String key = prefix != null ? prefix + ":" + local : local;
        String alias = ALIASES.get(key);
        return alias != null ? alias : key;
    }

    /** Stores a value; a further value of the same key goes under key + "#" + index. */
    private static void addValue(Metadata md, String key, String value) {
        if (!md.containsKey(key)) {
            md.put(key, value);
            return;
        }
        int i = 1;
        while (md.containsKey(key + "#" + i)) {
            i++;
        }
        md.put(key + "#" + i, value);
    }

    private static void copyAttribute(Element e, String attr, Metadata md, String key) {
        if (e.hasAttribute(attr)) {
            md.put(key, e.getAttribute(attr));
        }
    }
}
