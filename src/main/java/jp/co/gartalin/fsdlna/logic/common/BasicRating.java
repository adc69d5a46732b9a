/*
 * Manages parental rating settings kept in a BasicPreferenceInfo: a PIN, an on/off switch, an
 * allowed age and two one-time completion flags. While locked, checking or changing the PIN and
 * changing the switch or the age throw DlnaRatingException. unlockRating clears the lock only when
 * the given password equals the stored PIN. Every change is written back by save.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaRatingException;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;

public class BasicRating extends AbstractDaoModule{
	protected BasicDbAdapter mDbAdapter;
	protected BasicPreferenceInfo mPreference;
	protected boolean mLocked;

	{
		// フィールド定義の初期化
		mDbAdapter = mService.getDbAdapter();
		// The initializer runs after the superclass constructor returns and relies on mService
		// being available by then; the lock starts on whenever rating is enabled.
		mPreference = mDbAdapter.getPreferences();
		mLocked = isRatingEnable();
	}

	@Override
	public String toString() {
		String ret = "";
		try {
			ret = "BasicRating [mLocked=" + mLocked + ", mDbAdapter=" + mDbAdapter + ", mPreference=" + mPreference
					+ ", isRatingEnable()=" + isRatingEnable() + ", getRatingAge()=" + getRatingAge()
					+ ", isLocked()=" + isLocked() + ", isFirstSetting()=" + isFirstSetting() + ", needEula()="
					+ needEula() + "]";
		} catch (DlnaServiceException e) {
			// On failure the result is an empty string.
			e.printStackTrace();
		}
		return ret;
	}

	public BasicRating(AbstractDlnaService service) throws DlnaServiceException {
		super(service);
	}

	public void openModule() {
	}

	public void closeModule() {
	}

	public boolean confirmPinCode(String pinCode) throws DlnaServiceException {
		if( isLocked() ) {
			throw new DlnaRatingException();
		}
		String dbPinCode = mPreference.getPinCode();
		// The comparison is exact and case-sensitive.
		return dbPinCode.equals(pinCode);
	}

	public void changePinCode(String newPinCode) throws DlnaServiceException {
		if( isLocked() ) {
			throw new DlnaRatingException();
		}
		mPreference.setPinCode(newPinCode);
		save();
	}

	public boolean isRatingEnable() throws DlnaServiceException {
		// Any nonzero value, including -1, counts as enabled.
		return (mPreference.getRatingCtrl() != 0);
	}




	public void setRatingEnable(boolean enable) throws DlnaServiceException {
		if( isLocked() ) {
			throw new DlnaRatingException();
		}
		if( enable == false ) {
			mPreference.setRatingCtrl(0);
		} else {
			mPreference.setRatingCtrl(1);
		}
		save();
	}

	public int getRatingAge() throws DlnaServiceException {
		return mPreference.getRatingAge();
	}

	public void setRatingAge(int rating) throws DlnaServiceException {
		if( isLocked() ) {
			throw new DlnaRatingException();
		}
		mPreference.setRatingAge(rating);
		save();
	}

	public void unlockRating(String password) throws DlnaServiceException {
		if( password.equals( mPreference.getPinCode() ) == false ) {
			throw new DlnaRatingException();
		}
		// Only the in-memory flag changes and nothing is saved, so a new BasicRating starts locked
		// again whenever rating is enabled.
		mLocked = false;
	}

	public void lockRating() throws DlnaServiceException {
		mLocked = true;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public boolean isFirstSetting() throws DlnaServiceException{
		return (mPreference.getFirstSetting() != 0);
	}

	public void completeFirstSetting() throws DlnaServiceException{
		// The completion flags are not guarded by the lock.
		mPreference.setFirstSetting(0);
		save();
	}

	public boolean needEula() throws DlnaServiceException {
		return (mPreference.getNeedEula() != 0);
	}

	public void completeEula() throws DlnaServiceException {
		mPreference.setNeedEula(0);
		save();
	}

	private void save() throws DlnaServiceException {
		// Writes the whole preference object, not only the field that changed.
		mDbAdapter.setPreferences(mPreference);
	}
}
