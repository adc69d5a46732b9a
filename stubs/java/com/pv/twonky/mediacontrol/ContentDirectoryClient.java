// Part of the stand-in for the outside DLNA SDK: SOAP calls to a media server's ContentDirectory service.
package com.pv.twonky.mediacontrol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URL;

/**
 * ContentDirectory actions (Browse, DestroyObject) over SOAP.
 */
final class ContentDirectoryClient {

    private static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /** Answer of a Browse action. */
    static final class BrowseResult {
        final String mDidl;
        final int mTotalMatches;

        BrowseResult(String didl, int totalMatches) {
            mDidl = didl;
            mTotalMatches = totalMatches;
        }
    }

    private final URL mControlUrl;

    ContentDirectoryClient(URL controlUrl) {
        mControlUrl = controlUrl;
    }

    /**
     * @param objectId object to browse
     * @param directChildren true for BrowseDirectChildren, false for BrowseMetadata
     * @param start index of the first child
     * @param count number of children asked for (0 = all)
     * @return the answer
     * @throws IOException when the call fails (the message says why)
     */
    BrowseResult browse(String objectId, boolean directChildren, int start, int count)
            throws IOException {
        StringBuilder args = new StringBuilder();
        args.append("<ObjectID>").append(XmlSupport.escape(objectId)).append("</ObjectID>")
                .append("<BrowseFlag>")
                .append(directChildren ? "BrowseDirectChildren" : "BrowseMetadata")
                .append("</BrowseFlag>")
                .append("<Filter>*</Filter>")
                .append("<StartingIndex>").append(start).append("</StartingIndex>")
                .append("<RequestedCount>").append(count).append("</RequestedCount>")
                .append("<SortCriteria></SortCriteria>");
        Element response = invoke("Browse", args.toString());
        String didl = XmlSupport.childText(response, "Result");
        if (didl == null) {
            throw new IOException("Browse: no Result");
        }
        return new BrowseResult(didl, toInt(XmlSupport.childText(response, "TotalMatches")));
    }

    /**
     * @param objectId object to delete
     * @throws IOException when the call fails
     */
    void destroyObject(String objectId) throws IOException {
        invoke("DestroyObject",
                "<ObjectID>" + XmlSupport.escape(objectId) + "</ObjectID>");
    }

    private Element invoke(String action, String args) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + SERVICE_TYPE + "\">" + args + "</u:" + action
                + "></s:Body></s:Envelope>";
        XmlSupport.HttpResult result = XmlSupport.request(mControlUrl,
                SERVICE_TYPE + "#" + action, envelope.getBytes("UTF-8"));
        Document doc;
        try {
            doc = XmlSupport.parse(result.mBody);
        } catch (IOException e) {
            throw new IOException(action + ": HTTP " + result.mStatus + ", " + e.getMessage());
        }
        Element body = XmlSupport.findDescendant(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException(action + ": HTTP " + result.mStatus + ", no SOAP body");
        }
        Element fault = XmlSupport.firstChild(body, "Fault");
        if (fault != null || result.mStatus != 200) {
            String code = null;
            String description = null;
            if (fault != null) {
                Element error = XmlSupport.findDescendant(fault, "UPnPError");
                if (error != null) {
                    code = XmlSupport.childText(error, "errorCode");
                    description = XmlSupport.childText(error, "errorDescription");
                }
            }
            throw new IOException(action + ": HTTP " + result.mStatus + ", UPnP error " + code
                    + (description != null ? " (" + description + ")" : ""));
        }
        Element response = XmlSupport.firstChild(body, action + "Response");
        if (response == null) {
            throw new IOException(action + ": no response element");
        }
        return response;
    }

    private static int toInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
