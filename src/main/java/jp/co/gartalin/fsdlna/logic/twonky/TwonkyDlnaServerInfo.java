/*
 * Represents a Twonky media server that also acts as the root folder of its own content tree: it
 * has no parent and reports itself as its own server. It adds a check for a jlabsCaps value in the
 * server metadata.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.ServerMetadata;

import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * {@link DlnaServerInfo} Implementation for Twonky.
 */
public class TwonkyDlnaServerInfo extends TwonkyDlnaDeviceInfo implements DlnaServerInfo, DlnaFolderInfo {

	/* serialVersionUID */
	private static final long serialVersionUID = 4245947433335507747L;

	/**
	 * Constructor.
	 * 
	 * @param metadata ServerMetadata
	 */
	public TwonkyDlnaServerInfo(ServerMetadata metadata) {
		super(metadata);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param bookmark Bookmark
	 */
	protected TwonkyDlnaServerInfo(Bookmark bookmark) {
		super(bookmark);
	}
	
	@Override
	public String toString() {
		// Wraps the inherited string so that server entries stand out from other infos in the
		// logs.
		return "TwonkyDlnaServerInfo[" + super.toString() + "]";
	}

	@Override
	public void dump() {
		Logs.debug(this, toString());
	}

	@Override
	public DlnaInfo.Type getType() {
		return DlnaInfo.Type.SERVER;
	}

	@Override
	public DlnaInfo getParentInfo() {
		// A null parent marks this server as the root of the tree.
		return null;
	}
	
	@Override
	public DlnaServerInfo getServer() {
		return this;
	}

	@Override
	public boolean isJlabServer() {
		// Reads the first value stored under "jlabsCaps"; any non-empty value counts as true,
		// while null or "" give false.
		String jlabCaps = getMetadata().getValue("jlabsCaps", 0);
		return (null != jlabCaps && 0 < jlabCaps.length());
	}
}
