/*
 * Adds to the bookmark-backed info the server and the parent under which a media object was found,
 * so callers can walk back up the content tree. The name and object id are read through
 * getMetadata, which may load the metadata from the server the first time it is used. toString
 * builds a multi-line listing of the metadata, and dump sends that listing to the debug log.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.Metadata;

import java.util.Map;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.utils.ToStringBuilder;

/**
 * {@link DlnaObjectInfo} Implementation for Twonky.
 */
public abstract class TwonkyDlnaObjectInfo extends TwonkyDlnaInfo implements DlnaObjectInfo {

	/* serialVersionUID */
	private static final long serialVersionUID = 5133725939083246090L;

	/** {@link TwonkyDlnaServerInfo} */
	protected TwonkyDlnaServerInfo mServer;
	/** Parent instance. */
	protected TwonkyDlnaInfo mParent;

	/**
	 * Constructor.
	 * 
	 * @param server {@link TwonkyDlnaServerInfo}
	 * @param parent {@link TwonkyDlnaInfo}
	 * @param metadata {@link MediaObjectMetadata}
	 */
	public TwonkyDlnaObjectInfo(TwonkyDlnaServerInfo server, TwonkyDlnaInfo parent,
			MediaObjectMetadata metadata) {
		// The parent may be the server itself or another info; both references are stored as
		// given, without checks.
		super(metadata);
		mServer = server;
		mParent = parent;
	}

	/**
	 * Constructor.
	 * 
	 * @param server {@link TwonkyDlnaServerInfo}
	 * @param parent {@link TwonkyDlnaInfo}
	 * @param bookmark {@link Bookmark}
	 */
	protected TwonkyDlnaObjectInfo(TwonkyDlnaServerInfo server, TwonkyDlnaInfo parent,
			Bookmark bookmark) {
		super(bookmark);
		mServer = server;
		mParent = parent;
	}

	@Override
	public String toString() {
		// Unlike the base toString, this calls getMetadata, so printing an object can load its
		// metadata from the server.
		Metadata md = getMetadata();

		if (md != null) {
			// The first block holds the default header followed by name, objectType and bookmark,
			// with each name padded to ten characters.
			ToStringBuilder builder = new ToStringBuilder()
					.style(ToStringBuilder.STYLE.MULTI_LINE_STYLE).headerDefault(this)
					.nameFormat("  %-10s ").valueFormat(" %s")
					.addItem("name", md.getName())
					.addItem("objectType", md.getObjectType())
					.addItem("bookmark", md.getBookmark())
					.footer(null);

			// The second block has no header and lists every raw metadata entry as "  [key]
			// value".
			ToStringBuilder entriesBuilder = new ToStringBuilder()
					.style(ToStringBuilder.STYLE.MULTI_LINE_STYLE).header(null)
					.nameFormat("  [%s] ").valueFormat("%s").footer(null);

			for (Map.Entry<String, String> entry : md.entrySet()) {
				entriesBuilder.addItem(entry.getKey(), entry.getValue());
			}

			return new StringBuilder(builder.toString()).append(entriesBuilder.toString()).toString();
		}

		// An empty string is returned when the metadata could not be loaded.
		return "";
	}

	@Override
	public void dump() {
		Logs.debug(this, toString());
	}

	@Override
	public String getDisplayName() {
		// Whatever getMetadata returns, including null when loading failed, is passed to
		// TwonkyUtils.
		return TwonkyUtils.getName(getMetadata());
	}
	
	@Override
	public DlnaInfo getParentInfo() {
		return mParent;
	}
	
	@Override
	public DlnaServerInfo getServer() {
		return mServer;
	}
	
	public String getObjectId() {
		// The OBJECT_ID field is read from the loaded metadata through the same helper path as the
		// display name.
		return TwonkyUtils.getMetadataValue(getMetadata(), MediaObjectMetadata.OBJECT_ID);
	}
}
