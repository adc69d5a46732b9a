/*
 * UI wrapper around a DlnaContentInfo that adds a checked flag. Every DlnaContentInfo method
 * forwards to the wrapped object. Only playable content can be checked: setChecked ignores the
 * call otherwise. Equality and hashing depend only on the wrapped object, so the checked state
 * does not affect lookups in collections.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import java.net.URL;
import java.util.Date;
import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.utils.Utils;

class ContentInfo implements DlnaContentInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Selection state kept only in this wrapper. It starts false, and it never becomes true for
     * content that cannot be played.
     */
    private boolean isChecked;

    /**
     * The wrapped object that every interface call is forwarded to. It is set once in the
     * constructor.
     */
    private DlnaContentInfo original;

    ContentInfo(DlnaContentInfo contentInfo) {
        this.original = contentInfo;
    }

    DlnaContentInfo getOriginal() {
        return original;
    }

    /**
     * Whether an item can be checked is the same as whether it can be played.
     */
    boolean isCheckable() {
        return canPlay();
    }

    boolean isChecked() {
        return isChecked;
    }

    void setChecked(boolean isChecked) {
        // Requests on unplayable content are dropped silently, so isChecked stays false for them,
        // whatever is asked.
        if (canPlay()) {
            this.isChecked = isChecked;
        }
    }

    @Override
    public String toString() {
        // Shows the checked flag along with the wrapped object's own string form.
        return String.format("ContentInfo [%s, %s]", isChecked, original);
    }

    @Override
    public int hashCode() {
        // Uses only the wrapped object, with 0 for null, so it stays consistent with equals.
        return 31 + (original == null ? 0 : original.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            ContentInfo other = (ContentInfo) obj;
            // Two wrappers are equal when their wrapped objects are equal, even if one is checked
            // and the other is not.
            result = Utils.equals(original, other.original);
        }
        return result;
    }

    // Delegate methods

    @Override
    public DlnaInfo getParentInfo() {
        // Each method from here on forwards straight to the wrapped object and adds no behaviour
        // of its own.
        return original.getParentInfo();
    }

    @Override
    public DlnaServerInfo getServer() {
        return original.getServer();
    }

    @Override
    public Type getType() {
        return original.getType();
    }

    @Override
    public String getId() {
        return original.getId();
    }

    @Override
    public String getTitle() {
        return original.getTitle();
    }

    @Override
    public String getDisplayName() {
        return original.getDisplayName();
    }

    @Override
    public int getContentRating() {
    	return original.getContentRating();
    }

    @Override
    public List<String> getDescriptions() {
        return original.getDescriptions();
    }

    @Override
    public void reloadMetadata() {
        original.reloadMetadata();
    }

    @Override
    public List<String> getLongDescriptions() {
        return original.getLongDescriptions();
    }

    @Override
    public List<String> getGenres() {
        return original.getGenres();
    }

    @Override
    public String getChannelName() {
        return original.getChannelName();
    }

    @Override
    public Date getDate() {
        return original.getDate();
    }

    @Override
    public long getDuration() {
        return original.getDuration();
    }

    @Override
    public String getBroadcast() {
        return original.getBroadcast();
    }

    @Override
    public boolean canSeek() {
        return original.canSeek();
    }

    @Override
    public boolean canCopy() {
        return original.canCopy();
    }

    @Override
    public boolean canMove() {
        return original.canMove();
    }

    @Override
    public long getContentSize() {
        return original.getContentSize();
    }

    @Override
    public boolean isNew() {
        return original.isNew();
    }

    @Override
    public String getContentId() {
        return original.getContentId();
    }

    @Override
    public String getContentFormat() {
        return original.getContentFormat();
    }

    @Override
    public boolean isRealTimeStreaming() {
        return original.isRealTimeStreaming();
    }

    @Override
    public boolean canPlay() {
        return original.canPlay();
    }

    @Override
    public URL getThumbnail() {
    	return original.getThumbnail();
    }

    @Override
    public int getCopyCount() {
        return original.getCopyCount();
    }

	@Override
	public boolean isDtcpIp() {
		return original.isDtcpIp();
	}
}
