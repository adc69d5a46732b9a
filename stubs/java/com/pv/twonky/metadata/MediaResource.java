// Stand-in for the outside DLNA SDK's MediaResource: one DIDL res element of an item, as string properties.
package com.pv.twonky.metadata;

import java.util.HashMap;

/**
 * One resource (DIDL res element) of a content object. Keys: "Resource@URL",
 * "Resource@ProtocolInfo", "Resource@MIMEType", "Resource@MediaType", "Resource@Duration" (ms),
 * "Resource@Size" (bytes), "Resource@DrmCleartextSize" (bytes).
 */
public class MediaResource extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** MIME type prefix of DTCP-IP protected content. */
    private static final String DTCP_MIME = "application/x-dtcp1";

    private final MediaObjectMetadata mOwner;

    public MediaResource(MediaObjectMetadata owner) {
        mOwner = owner;
    }

    /** @return the object this resource belongs to */
    public MediaObjectMetadata getMediaObjectMetadata() {
        return mOwner;
    }

    public String getUrl() {
        return get("Resource@URL");
    }

    public String getProtocolInfo() {
        return get("Resource@ProtocolInfo");
    }

    public String getMimeType() {
        return get("Resource@MIMEType");
    }

    /** @return the duration in ms, 0 when absent */
    public long getDuration() {
        String v = get("Resource@Duration");
        if (v == null) {
            return 0;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return true when DLNA.ORG_OP of the protocolInfo allows time-based seek */
    public boolean canSeekMillis() {
        String op = getDlnaOp();
        return op != null && op.charAt(0) == '1';
    }

    /** @return true when DLNA.ORG_OP of the protocolInfo allows byte-range seek */
    public boolean canSeekBytes() {
        String op = getDlnaOp();
        return op != null && op.charAt(1) == '1';
    }

    /**
     * @return true for a DTCP-IP resource whose item still has copy generations left
     *         ("av:COGCount" above 0)
     */
    public boolean canDtcpCopy() {
        if (!isDtcp() || mOwner == null) {
            return false;
        }
        String count = mOwner.getValue("av:COGCount", 0);
        if (count == null) {
            return false;
        }
        try {
            return Integer.parseInt(count.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** @return true for a DTCP-IP resource that names its DTCP host (it can be moved from there) */
    public boolean canDtcpMove() {
        String pi = getProtocolInfo();
        return isDtcp() && pi != null && pi.indexOf("DTCP1HOST=") >= 0;
    }

    private boolean isDtcp() {
        String mime = getMimeType();
        return mime != null && mime.startsWith(DTCP_MIME);
    }

    /** @return the two-digit value of DLNA.ORG_OP in the 4th protocolInfo field, or null */
    private String getDlnaOp() {
        String pi = getProtocolInfo();
        if (pi == null) {
            return null;
        }
        int i = pi.indexOf("DLNA.ORG_OP=");
        if (i < 0 || i + 14 > pi.length()) {
            return null;
        }
        return pi.substring(i + 12, i + 14);
    }
}
