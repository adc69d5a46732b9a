/*
 * Starts and stops the Twonky media control library for the app and publishes a private local
 * renderer. It also keeps a reference-counted Wi-Fi lock and wake lock, and it receives library
 * and local server callbacks. openLibrary must run before the lock methods, because the one-time
 * setup of the locks and the license happens there. The mOpened flag, which it sets and
 * closeLibrary clears, decides whether Wi-Fi changes reach the library.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.UUID;

import jp.co.gartalin.fsdlna.DlnaApp;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaFileManager;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaPlayer;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaService;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.Postable;

/**
 * {@link DlnaService} Implementation for Twonky
 */
public class TwonkyDlnaService extends AbstractDlnaService implements MediaControlStatusListener,
		LocalServerListener {

	/** sample license file name */
	private static final String SAMPLE_LICENSE = "twonkySampleLicense.zip";

	/** Own class */
	private static final Class<TwonkyDlnaService> THIS = TwonkyDlnaService.class;

	/** Twonky Settings for Library */
	private static final MediaControlSettings TWONKY_SETTINGS = 
			new MediaControlSettings(MediaControlSettings.LogLevel.CRITICAL,
			EnumSet.noneOf(MediaControlSettings.LogSource.class));

	// =========================================================================
	// Local Renderer
	// =========================================================================
	private boolean mOpened;

	/** Twonky LocalRenderer instance */
	private LocalRenderer mLocalRenderer;

	// =========================================================================
	// Wifi Lock
	// =========================================================================
	/** library load flag */
	private boolean mLoaded;
	/** Mutex */
	private final Object mWifiMutex = new Object();
	/** counter for lock */
	private int mWifiCount;
	/** {@link PowerManager.WakeLock} */
	private PowerManager.WakeLock mWakeLock;
	/** {@link WifiManager.WifiLock} */
	private WifiManager.WifiLock mWifiLock;

	@Override
	protected void openLibrary() throws DlnaServiceException {
		// The locks and the license are set up only on the first open; a later open after close
		// reuses them.
		if (!mLoaded) {
			initWifi();
			registerTwonkyLicense();
			mLoaded = true;
		}

		MediaControl.init(mContext);
		MediaControl.addStateListener(this);

		DlnaApp dlnaApp = (DlnaApp) mContext.getApplicationContext();
		dlnaApp.getKeyStoreManager().addEventListener();

		final String dmrName = mContext.getString(R.string.dao_local_renderer);

		LocalServer mediaServer = MediaControl.getMediaServer();
		mediaServer.addLocalServerListener(this);

		// Listeners are registered before start so that they receive the startup callbacks. A
		// failed start is reported only through the exception.
		boolean ok = MediaControl.start(mContext, TWONKY_SETTINGS);

		if (!ok) {
			throw new DlnaServiceException();
		}

		// check server is running
		if (!mediaServer.isRunning()) {
			// A media server that is not running is only logged; opening still goes on.
			Logs.warn(this, "server not runnging");
		}
		mLocalRenderer = createTwonkyRenderer(dmrName);

		// Set last, so onWifiStateChanged asks the library to check interfaces only after startup
		// has fully finished.
		mOpened = true;
	}

	/**
	 * create Twonky Renderer instance
	 * 
	 * @param dmrName
	 *            dmr name
	 * @return TwonkyRenderer
	 */
	protected LocalRenderer createTwonkyRenderer(String dmrName) {
		LocalRenderer twonkyRenderer = new TwonkyRenderer(mContext);

		LocalRenderer.Registration registration = twonkyRenderer.createRegistration();
		registration.setFriendlyName(dmrName);
		registration.setModelName("DLNAPlayerTwonkyRenderer");
		// A random UDN is made on each call, so every open advertises a new device identity on the
		// network.
		String udn = "uuid:" + UUID.randomUUID();
		registration.setUdn(udn);
		Logs.debug(this, "DLNAPlayerTwonkyRenderer udn: is '%s'", udn);
		try {
			// The renderer is registered as not public. An IllegalStateException from registration
			// is logged, and the renderer is returned anyway.
			registration.setPublic(false);
			registration.enable();
		} catch (IllegalStateException e) {
			Logs.error(this, e);
		}

		return twonkyRenderer;
	}

	/**
	 * @return Twonky local renderer
	 */
	public LocalRenderer getLocalPlayer() {
		return mLocalRenderer;
	}

	/**
	 * set Twonky License correctory
	 */
	private void registerTwonkyLicense() {
		final Context appContext = mContext.getApplicationContext();
		PlatformUtils.init(PlatformUtils.instance().hostContext(appContext));
		
		try {
			// A failed license install is only logged, so library startup still goes ahead.
			PlatformUtils.instance().installLicense(SAMPLE_LICENSE);
		} catch (IOException err) {
			Logs.error(this, err);
		}
	}

	@Override
	protected void closeLibrary() throws DlnaServiceException {

		// Cleared first so that Wi-Fi callbacks stop reaching the library while it shuts down.
		mOpened = false;

		LocalRenderer.Factory.destroyLocalRenderer();

		// The listeners are removed in the reverse order of openLibrary's registration, around the
		// stop call.
		MediaControl.getMediaServer().removeLocalServerListener(this);
		MediaControl.stop();
		MediaControl.removeStateListener(this);

		DlnaApp dlnaApp = (DlnaApp) mContext.getApplicationContext();
		dlnaApp.getKeyStoreManager().removeEventListener();

		// This drops one reference from the lock counter; locks acquired through more calls stay
		// held until they are matched.
		releaseWifi();
	}

	/**
	 * Initialize Wifi lock
	 */
	private void initWifi() {
		// The locks are only created here; acquireWifi and releaseWifi decide when they are held.
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// The tags come out as "jp.co.gartalin.fsdlna.logic.twonky.TwonkyDlnaService.PowerManager" and
		// "...WifiManager".
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, new StringBuilder(THIS.getName())
				.append(".").append(PowerManager.class.getSimpleName()).toString());
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, new StringBuilder(
				THIS.getName()).append(".").append(WifiManager.class.getSimpleName()).toString());
	}

	/**
	 * set Wifi lock.
	 */
	protected void acquireWifi() {
		synchronized (mWifiMutex) {
			// The counter counts open users. The locks are acquired only when it moves from 0 to
			// 1, and the isHeld checks avoid a double acquire. For example, two acquire calls make
			// the count 2 with both locks held.
			if (0 <= mWifiCount) {
				if (0 == mWifiCount) {
					if (!mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
					if (!mWakeLock.isHeld()) {
						mWakeLock.acquire();
					}
				}
				mWifiCount++;
			}
		}
	}

	/**
	 * release Wifi lock.
	 */
	protected void releaseWifi() {
		synchronized (mWifiMutex) {
			// A release at count 0 does nothing, so the counter cannot go below zero. From a count
			// of 2, the first release leaves the locks held, and the second brings the count to 0
			// and releases both.
			if (1 <= mWifiCount) {
				mWifiCount--;
				if (0 == mWifiCount) {
					if (mWifiLock.isHeld()) {
						mWifiLock.release();
					}
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
				}
			}
		}
	}

	@Override
	public void onWifiStateChanged() {
		Logs.trace(this, "ENTER");

		// The network check is skipped until openLibrary has finished or after closeLibrary has
		// started.
		if (mOpened) {
			MediaControl.checkNetworkInterfaces();
		}

		if (null != mContext) {
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();

			// If there is no connection info, the method returns early and skips the exit trace.
			if (null == wi) {
				return;
			}

			// A positive link speed means Wi-Fi is connected again, so an earlier cancellation of
			// the Wi-Fi setting is cleared.
			if (isWifiSettingCanceled() && 0 < wi.getLinkSpeed()) {
				setWifiSettingCanceled(false);
			}
		}

		Logs.trace(this, "RETURN");
	}

	@Override
	public void onLocalServerStarted(LocalServer localServer) {
		// This and the listener callbacks that follow only trace their arguments; none of them
		// changes any state.
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	public void onLocalServerStopping(LocalServer localServer) {
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	public void onRunStateChanged(MediaControl.RunState state) {
		Logs.trace(this, "TRACE state='%s'", state);
	}

	@Override
	public void onRestartPending(String reason) {
		Logs.trace(this, "TRACE reason='%s'", reason);
	}

	@Override
	public void onNetworkConfigurationChanged() {
		Logs.trace(this, "TRACE");
	}

	@Override
	public void onCriticalError(String message) {
		Logs.trace(this, "TRACE message='%s'", message);
	}

	@Override
	public void onLocalServerScanCanceled(LocalServer localServer) {
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	public void onLocalServerScanCompleted(LocalServer localServer) {
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	public void onLocalServerScanError(LocalServer localServer) {
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	public void onLocalServerScanProgress(LocalServer localServer, int musics, int videos,
			int pictures) {
		Logs.trace(this, "TRACE localServer='%s' musics='%d' videos='%d' pictures='%d'",
				localServer, musics, videos, pictures);
	}

	@Override
	public void onLocalServerScanStarted(LocalServer localServer) {
		Logs.trace(this, "TRACE localServer='%s'", localServer);
	}

	@Override
	protected AbstractDlnaPlayer createPlayer() {
		// The player and the file manager both get this service, which gives them access to
		// getLocalPlayer and getPostable.
		return new TwonkyDlnaPlayer(this);
	}

	@Override
	protected AbstractDlnaFileManager createFileManager() {
		return new TwonkyDlnaFileManager(this);
	}

	protected Postable getPostable() {
		// Makes the inherited Postable available to classes in the same package, such as the
		// player and the file manager.
		return this.mPostable;
	}

}
