/*
 * Checked exception for download failures, extending DlnaServiceException; its four constructors
 * only pass their arguments on to the matching superclass constructor, adding no state.
 */
package jp.co.gartalin.fsdlna.logic;

/**
 * ダウンロード時に発生する例外
 */
public class DlnaDownloadException extends DlnaServiceException {
	/** UID */
	private static final long serialVersionUID = 1347594996172794507L;
	/**
	 * {@inheritDoc}
	 */
	public DlnaDownloadException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaDownloadException(String detailMessage, Throwable throwable) {
		// Both message and cause are kept as given; the message is not derived from the cause
		// here, unlike the cause-only form.
		super(detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaDownloadException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaDownloadException(Throwable throwable) {
		super(throwable);
	}

}
