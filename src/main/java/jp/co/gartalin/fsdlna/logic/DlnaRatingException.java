/*
 * Checked rating exception extending DlnaServiceException, so catching the base type covers it; no
 * constructor adds state beyond forwarding its arguments.
 */
package jp.co.gartalin.fsdlna.logic;

/**
 * レーティング例外
 */
public class DlnaRatingException extends DlnaServiceException {
	/** UID */
	private static final long serialVersionUID = 1754500619888798105L;
	/**
	 * {@inheritDoc}
	 */
	public DlnaRatingException() {
		// No message and no cause, so getMessage returns null and the cause may still be set once
		// later through initCause.
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaRatingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaRatingException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaRatingException(Throwable throwable) {
		super(throwable);
	}

}
