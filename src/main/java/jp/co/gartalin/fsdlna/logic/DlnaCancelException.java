/*
 * Checked exception for cancellation; since it extends DlnaServiceException, handlers for that
 * type also catch it, and each constructor only forwards its arguments.
 */
package jp.co.gartalin.fsdlna.logic;

/**
 * キャンセル時に発生する例外
 */
public class DlnaCancelException extends DlnaServiceException {
	/** UID */
	private static final long serialVersionUID = -9032513206650383930L;
	/**
	 * {@inheritDoc}
	 */
	public DlnaCancelException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaCancelException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaCancelException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public DlnaCancelException(Throwable throwable) {
		// Only the cause is given, so by Throwable's rule the message becomes the cause's
		// toString, or null when the cause is null.
		super(throwable);
	}

}
