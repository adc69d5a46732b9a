/*
 * Holds the rating, PIN, first-setting and agreement values that BasicRating reads and writes back
 * through the database adapter.
 */
package jp.co.gartalin.fsdlna.logic.common;

public class BasicPreferenceInfo {
	// レーティング設定
	protected int mRatingCtrl;
	// 許可年齢
	protected int mRatingAge;
	// PINコード
	protected String mPinCode;
	// 最初の立ち上がり
	protected int mFirstSetting;
	// 利用規約＆プライバシーポリシー対応
	protected int mNeedEula;

	{
		// Every int starts at -1. BasicRating treats any nonzero value as on, so until a 0 is
		// stored, rating counts as enabled and first setup and the agreement count as pending.
		mRatingCtrl = -1;
		mRatingAge = -1;
		mPinCode = null;
		mFirstSetting = -1;
		mNeedEula = -1;
	}

	public int getRatingCtrl() {
		return mRatingCtrl;
	}

	public void setRatingCtrl(int ratingCtrl) {
		mRatingCtrl = ratingCtrl;
	}

	public int getRatingAge() {
		return mRatingAge;
	}

	public void setRatingAge(int ratingAge) {
		mRatingAge = ratingAge;
	}

	public String getPinCode() {
		return mPinCode;
	}

	public void setPinCode(String pinCode) {
		mPinCode = pinCode;
	}

	public int getFirstSetting() {
		return mFirstSetting;
	}

	public void setFirstSetting(int firstSetting) {
		mFirstSetting = firstSetting;
	}

	public int getNeedEula() {
		return mNeedEula;
	}

	public void setNeedEula(int needEula) {
		mNeedEula = needEula;
	}

}
