/*
 * Holds the playback quality setting: a saved preference read by initialize, and a per-launch
 * override set through setIntentQuality. getQuality resolves the override first and the saved
 * value second. initialize must run before any other call, because every preference read or write
 * goes through the stored Context.
 */
package jp.co.gartalin.fsdlna.logic.common;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * SharedPreferencesの簡易的な抽象化です
 */
public class SettingPreferences {
	
	public static final int INTENT_QUALITY_PLAYER = 0;
	public static final int INTENT_QUALITY_HIGH = 1;
	public static final int INTENT_QUALITY_LOW = 2;
	
	public static enum Quality {
		QUALITY_LOW, QUALITY_HIGH;
		
		/**
		 * The stored form is 1 for high and 0 for low. The int overload below treats any value
		 * other than 1 as low, so an unknown stored number reads back as QUALITY_LOW.
		 */
		public static int quality(Quality qualityValue){
			return (qualityValue==QUALITY_HIGH)?1:0;
		}
		
		public static Quality quality(int intValue){
			return (intValue==1)?QUALITY_HIGH:QUALITY_LOW;
		}
	}
	
	public static final SettingPreferences INSTANCE = new SettingPreferences();
	
	private final String PREFERENCES_NAME = "DLNAPlayerSetting";
	private final String PREFERENCES_SETTING_QUALITY = "setting_quality";
			
	private SettingPreferences() {
		mContext = null;
	}
	
	private Context mContext;
	private Quality mQuality;
	private int mIntentQuality;
	
	public void initialize(Context context) {
		mContext = context;
		mQuality = loadQuality();
		mIntentQuality = INTENT_QUALITY_PLAYER;
	}
	
	public Quality getQuality() {
		
		Quality targetQuality;
		// An override of INTENT_QUALITY_HIGH or INTENT_QUALITY_LOW wins over the saved value.
		// INTENT_QUALITY_PLAYER, or any other number, falls back to mQuality.
		switch(mIntentQuality){
		case INTENT_QUALITY_HIGH:
			targetQuality = Quality.QUALITY_HIGH;
			break;
		case INTENT_QUALITY_LOW:
			targetQuality = Quality.QUALITY_LOW;
			break;
		case INTENT_QUALITY_PLAYER:
		default:
			targetQuality = mQuality;
			break;
		}
		
		return targetQuality;
	}
	
	public void saveQuality(Quality value) {
		// Writes and toasts only when the value actually changes. The synchronous commit result
		// picks the success or failure toast.
		if (mQuality != value) {
			mQuality = value;
			SharedPreferences pref = getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREFERENCES_SETTING_QUALITY, Quality.quality(mQuality));
			
			boolean bSuccess = editor.commit();
			showToast(bSuccess);
		}
	}
	
	public void setIntentQuality(int value) {
		mIntentQuality = value;
	}
	
	private Quality loadQuality() {
		SharedPreferences pref = getSharedPreferences();
		// With nothing stored, the default 0 maps to QUALITY_LOW.
		int value = pref.getInt(PREFERENCES_SETTING_QUALITY, Quality.quality(Quality.QUALITY_LOW));
		return Quality.quality(value);
	}
	
	private SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private void showToast(boolean bSuccess) {
		if (bSuccess) {
			UiUtils.showToast(mContext, R.string.toast_changed);
		} else {
			UiUtils.showToast(mContext, R.string.toast_change_failed);
		}
	}
}
