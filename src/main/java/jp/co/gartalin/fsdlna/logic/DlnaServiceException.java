/*
 * Root checked exception of the DLNA layer; the cancel, download, rating and timeout exceptions
 * extend it, and its constructors mirror Exception's.
 */
package jp.co.gartalin.fsdlna.logic;

/**
 * DLNA例外
 * 
 * 
 */

public class DlnaServiceException extends Exception {

	/** UID */
	private static final long serialVersionUID = 5447730984758607095L;

	/**
	 * {@inheritDoc}
	 */
	public DlnaServiceException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaServiceException(String detailMessage) {
		// The cause stays unset here, so initCause may still attach one later, but only once.
		super(detailMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaServiceException(Throwable throwable) {
		super(throwable);
	}
}
