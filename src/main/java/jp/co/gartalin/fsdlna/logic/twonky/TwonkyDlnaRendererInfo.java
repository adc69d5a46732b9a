/*
 * Marks a Twonky device info as a renderer; all behaviour apart from its type and debug dump comes
 * from TwonkyDlnaDeviceInfo.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.RendererMetadata;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * {@link DlnaRendererInfo} implementation for Twonky.
 */
public class TwonkyDlnaRendererInfo extends TwonkyDlnaDeviceInfo implements DlnaRendererInfo {

	/* serialVersionUID */
	private static final long serialVersionUID = 1420575900619538724L;

	/**
	 * Constructor.
	 * 
	 * @param metadata RendererMetadata
	 */
	public TwonkyDlnaRendererInfo(RendererMetadata metadata) {
		super(metadata);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param bookmark Bookmark
	 */
	protected TwonkyDlnaRendererInfo(Bookmark bookmark) {
		super(bookmark);
	}
	
	@Override
	public void dump() {
		// Logs the inherited toString at debug level.
		Logs.debug(this, toString());
	}

	@Override
	public DlnaInfo.Type getType() {
		// The fixed RENDERER type is what separates this class from the server info, which shares
		// the same device base class.
		return DlnaInfo.Type.RENDERER;
	}

}
