/*
 * Checked timeout exception extending DlnaServiceException, so it is caught wherever the base type
 * is; each constructor just forwards its arguments upward unchanged.
 */
package jp.co.gartalin.fsdlna.logic;

/**
 * タイムアウト例外
 */
public class DlnaTimeoutException extends DlnaServiceException {
	/** UID */
	private static final long serialVersionUID = 1515977104015963134L;

	/**
	 * {@inheritDoc}
	 */
	public DlnaTimeoutException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaTimeoutException(String detailMessage, Throwable throwable) {
		// Message and cause are stored as given, so getCause returns the throwable and getMessage
		// returns the message text exactly.
		super(detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaTimeoutException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaTimeoutException(Throwable throwable) {
		super(throwable);
	}

}
