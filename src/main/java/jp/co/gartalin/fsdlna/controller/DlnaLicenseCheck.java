package jp.co.gartalin.fsdlna.controller;

import android.content.Context;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import jp.co.gartalin.fsdlna.ui.Logger;

import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;

/**
 * DLNA アプリ LicenseCheck 用獲得クラス
 */
public class DlnaLicenseCheck implements LicenseCheckerCallback {

	/**
	 * LicenseCheck 関連実装処理
	 */
	public void check(Context context) {
	}

	/**
	 * LicenseCheck 関連解放処理
	 */
	public void release() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void allow(int reason) {
		// ライセンスチェックがOKの場合
		Logger.v("reason %s", reason);
		// 特に何もしない
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dontAllow(int reason) {
		// ライセンスチェックがNGの場合
		Logger.v("reason %s", reason);
		// 例外で落とす
		throw new IllegalStateException("dontAllow license");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applicationError(int errorCode) {
		// ライセンスチェックがエラーの場合
		Logger.d("errorCode %s", errorCode);
		// 例外で落とす
		throw new UnsupportedDigestAlgorithmException();
	}

}
