/*
 * Wraps one Twonky item by its Bookmark and loads its Metadata lazily. The bookmark is set at
 * construction and alone decides the id, hashCode and equals. The metadata may be given up front,
 * is dropped by reloadMetadata, and is fetched again on the next getMetadata call by moving a
 * ServerContext to the bookmark. Because the metadata field is transient, a deserialized instance
 * starts without it and reloads it on demand.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.Metadata;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * {@link DlnaInfo} for {@link Metadata}
 */
public abstract class TwonkyDlnaInfo implements DlnaInfo {

	/* serialVersionUID */
	private static final long serialVersionUID = 5810766347868073812L;

	// bookmark
	/** Bookmark for item */
	private Bookmark mBookmark;

	// metadata
	/** Metadata for item */
	private transient Metadata mMetadata;

	/**
	 * Constructor.
	 * 
	 * @param metadata {@link Metadata}
	 */
	public TwonkyDlnaInfo(Metadata metadata) {
		// The bookmark is read from the metadata, so a null metadata argument throws a
		// NullPointerException here.
		mBookmark = metadata.getBookmark();
		mMetadata = metadata;
	}

	/**
	 * Constructor.
	 * 
	 * @param bookmark {@link Bookmark}
	 */
	protected TwonkyDlnaInfo(Bookmark bookmark) {
		// No metadata is kept, so the first getMetadata call has to load it from the server.
		mBookmark = bookmark;
	}

	/**
	 * get bookmark.
	 * 
	 * @return bookmark
	 */
	public Bookmark getBookmark() {
		return mBookmark;
	}

	/**
	 * initialize metadata.
	 */
	@Override
	public void reloadMetadata() {
		// Only the cached metadata is dropped; the next getMetadata call navigates to the bookmark
		// again and loads fresh values.
		mMetadata = null;
	}

	/**
	 * get Metadata.
	 * 
	 * @return Metadata
	 */
	protected Metadata getMetadata() {
		if (null == mMetadata) {
			// A new context is opened for each load and closed in both branches. If navigation
			// fails, mMetadata stays null, null is returned, and the next call tries again.
			ServerContext sc = MediaControl.createServerContext();
	
			// The last result is cleared first so that the value logged on failure belongs to this
			// goBookmark call.
			MediaControlResult.clearLastResult();
			if (sc.goBookmark(mBookmark)) {
				mMetadata = sc.loadMetadata();
			} else {
				Logs.error(this, "go bookmark error! with value: %s",
						MediaControlResult.getLastResult());
				Logs.error(this, "enableRatingContentBrowsing: %s", sc.toString());
			}
	
			sc.close();
		}
		return mMetadata;
	}

	@Override
	public String getId() {
		return mBookmark.toString();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("[").append(getId()).append("]");
		// Reads the field and not getMetadata, so printing never starts a server load; the display
		// name appears only once metadata is cached.
		if (null != mMetadata) {
			sb.append(" ");
			sb.append(getDisplayName());
		}

		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the bookmark, matching equals, so infos with equal bookmarks land in
		// the same hash bucket.
		result = prime * result + ((mBookmark == null) ? 0 : mBookmark.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any TwonkyDlnaInfo subclass passes this check, so a server info and an object info with
		// equal bookmarks compare equal.
		if (!(obj instanceof TwonkyDlnaInfo))
			return false;
		TwonkyDlnaInfo other = (TwonkyDlnaInfo) obj;
		if (mBookmark == null) {
			if (other.mBookmark != null)
				return false;
		} else if (!mBookmark.equals(other.mBookmark))
			return false;
		return true;
	}

	/** dump this info to the log. */
	public abstract void dump();

}
