/*
 * Runs a dedicated looper thread whose handler receives DTCP activation state notifications from
 * DTCPUtility, retries activation, and passes failures or the stored activation data to registered
 * DTCPEventListener observers. init does the setup: it starts the thread and blocks until the
 * handler exists. It then unpacks the certificate archive, builds DTCPUtility around that handler,
 * and subscribes to the WiFi manager so each network change pushes a fresh secure state into
 * DTCPUtility. The activation data lives in one file under the app files directory; it is read
 * after activation completes and written by restoreDTCPActivation.
 */
package com.pv.twonky.dtcpu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pv.dtcputil.DTCPUtility;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.types.tm_string_class_j;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.wifi.PVWifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Thread only to host the handler's Looper; the thread is started from init, which also
 * waits for the handler and wires up DTCPUtility.
 */
public class DTCPUWrapper extends Thread implements PVWifiManager.Observer	
{    
//--------------- DATA --------------------------------------------------------
	private PVWifiManager mWifiManager = null;
	private boolean mIsWifiSecure 		= false;
	private Object mApplicationContext  = null;
	private String mApplicationName  	= null;

	private DTCPUtility mDTCPUtility;
	/**
	 * Guards mDTCPHandlerCreated; init waits on the condition until run has built the handler,
	 * because DTCPUtility is constructed with that handler.
	 */
	private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private Handler mDTCPHandler = null;
    private boolean mDTCPHandlerCreated = false;
    private ObserverSet<DTCPEventListener> mObservers = new ObserverSet<DTCPEventListener>(DTCPEventListener.class);
	
	private static final String CERTIFICATE_ZIP = "tlist.zip";
	private static final String CERTIFICATE_DEST_DIR = "/tlist";
    
	/**
	 * Set by init; getInstance returns null until then, and a later init call replaces it.
	 */
	private static DTCPUWrapper sInstance = null;
	
	/**
	 * Byte table from which the activation data file name is built; each entry is shifted by 10
	 * plus its index before use.
	 */
	private final static byte[] ASSETS_BYTES = new byte[]{90,87,87,89,89,80,99,90,77,99,30};
//--------------- CODE --------------------------------------------------------    
	String TAG = "DTCPUWrapper";

	
	@Override
    public void run()
    {
		// The lock is held while the handler is built, so init cannot see the created flag before
		// mDTCPHandler is assigned; Looper.prepare must come before new Handler() on this thread.
		lock.lock();
    	Looper.prepare();
    	mDTCPHandler = new Handler()
        {
    		private static final int MAX_ATTEMPTS = 3;
    		// Counts activation requests made from this handler; connection failures decrement it,
    		// so they do not use up an attempt.
    		private int activationTries = 0;
    		
        	@Override
            public void handleMessage(Message msg)
        	{
        		// Each message is expected to carry its state code in the bundle under this key; a
        		// missing key reads as 0.
        		int value = msg.getData().getInt("dtcpu_notification");
        		
        		if (DTCPUtility.State.ACTIVATION_NEEDED.getValue() == value){
        			Log.i(TAG, "DTCP Activation needed");
        			tryActivation();
        		}
        		else if (DTCPUtility.State.ACTIVATION_BAD_ACTIVATION.getValue() == value) {
        			Log.i(TAG, "DTCP Bad Activation File");
        			tryActivation();
        		}
        		else if (DTCPUtility.State.ACTIVATION_CONNECTING.getValue() == value) {
        			Log.v(TAG, "DTCP Connecting...");
        		}
        		else if (DTCPUtility.State.ACTIVATION_CONNECTED.getValue() == value) {
        			Log.v(TAG, "DTCP Connected");
        		}
        		else if (DTCPUtility.State.ACTIVATION_HANDSHAKE.getValue() == value) {
        			Log.v(TAG, "DTCP Handshaking...");
        		}
        		else if (DTCPUtility.State.ACTIVATION_ACTIVATING.getValue() == value) {
        			Log.v(TAG, "DTCP Activating...");
        		}
        		else if (DTCPUtility.State.ACTIVATION_ACTIVATED.getValue() == value) {
        			Log.i(TAG, "DTCP Activation is completed");
        			informObserverWithActivationData();
        		}
        		else if (DTCPUtility.State.ACTIVATION_ERROR.getValue() == value) {
        			Log.e(TAG, "DTCP Activation failed !!!");
        		}
        		else if (DTCPUtility.State.ACTIVATION_ERROR_CAN_NOT_CONNECT.getValue() == value) {
        			Log.e(TAG, "DTCP Activation failed - CANNOT CONNECT !!!");
        			activationTries--;
        		}
        		else if (DTCPUtility.State.ACTIVATION_ERROR_CONNECTION_LOST.getValue() == value) {
        			Log.e(TAG, "DTCP Activation failed - CONNECTION LOST!!!");
        			activationTries--;
        		}
        		else if (DTCPUtility.State.ACTIVATION_ERROR_REFUSED.getValue() == value) {
        			Log.e(TAG, "DTCP Activation failed - REFUSED!!!");
        		}
        		else { /* Undetermined message */
        			Log.v(TAG, "DTCP - Unexpected state received: " + value );
        		}
        		
        		// Any code numerically at or above ACTIVATION_ERROR, including codes not matched
        		// above, is forwarded to observers as a failure in addition to the log line.
        		if (value >= DTCPUtility.State.ACTIVATION_ERROR.getValue())
        		{
        			informObserverWithActivationErrorCode(value);
        		}
        	}
        	
        	private void tryActivation() {
        		// Requests go out while the counter is 0 through MAX_ATTEMPTS, so at most four are
        		// made from here, or more when connection errors have lowered the counter; after
        		// that, activation-needed and bad-activation notices are only logged.
        		if (activationTries <= MAX_ATTEMPTS)
        		{
        			activationTries++;
        	   		// OK and BUSY both leave a request in progress whose outcome comes back as a
        	   		// later message; the remaining listed codes are only logged.
        	   		int result = mDTCPUtility.requestActivation( mApplicationName );
            		if (  result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_OK.getValue() ) {
            			// DO Nothing, the pairing is in the shot way!
            			
            		}
            		else if (result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_BUSY.getValue() ) {
            			// DO nothing, the pairing is already in the shot way ... wait for the result
            		}
            		else if (result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_FATAL.getValue() ||
            				 result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_INPUT_ERROR.getValue() ||
            				 result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_MALICIOUS_DETECTED.getValue()) {
            			// ACTIVATION Requested with BAD/FAIL result - take care of this situation
            			Log.e(TAG, "DTCP requestActivation() failed - result: " + result);
            		}    
        		}
        	}
        };
        Log.d(TAG, "Created DTCP Handler ...");
        // On the first run this sets the flag and wakes init; the finally releases the lock taken
        // before Looper.prepare, before the loop begins.
        if ( !mDTCPHandlerCreated )
        {
            try {
            	mDTCPHandlerCreated = true;
                condition.signalAll();
                Log.d(TAG, "Created DTCP Handler, signal sent...");
            } finally {
                lock.unlock();
            }
        }
        Log.d(TAG, "Created DTCP Handler, calling Looper...");
    	// Blocks for the lifetime of the thread, dispatching DTCPUtility notifications to the
    	// handler above, so observer callbacks run on this thread.
    	Looper.loop();
    }	
	
	// implement PVWifiManager.Observer
	@Override
	public void onNetworkChanged( String ssid, String bssid )
	{
		Log.d(TAG, "onNetworkChanged, IN");
		
		// ssid and bssid are not used; the state is recomputed from the WiFi manager on each
		// change.
		DTCPUtility.WifiSecureState state = getWifiState();
		Log.d(TAG, "onNetworkChanged, State=" + state);
		
		setWifiState( state );
	}
    
    // try to make the class a singleton
    public void init( Object context )
    {   
    	// Publishes the instance before the thread starts, so getInstance returns it while init is
    	// still running and before DTCPUtility exists.
    	sInstance = this;

    	start();
    	
    	lock.lock();
        try {
        	// The loop guards against spurious wakeups; if await throws, the exception is only
        	// logged and init carries on.
        	while ( !mDTCPHandlerCreated )
        		condition.await();
        }
        catch (Exception e) {
        	Log.e(TAG, "DTCP Init Exception : " + e.getMessage());
        }
        finally {
            lock.unlock();
        }   
        Log.d(TAG, "Received Signal: DTCP Handler Created=" + mDTCPHandlerCreated);
        
        // install the application certificate into correct location
        installAppCert(context);
        // Needs the handler built by run, hence the wait above, and is created after the
        // certificate is unpacked.
        mDTCPUtility = new DTCPUtility(context, mDTCPHandler);
    	
		// initialize the WiFi manager instance
		mWifiManager = PVWifiManager.getInstance();
		// mWifiManager must be set before getWifiState below, which dereferences it.
		mWifiManager.init( PlatformUtils.instance().hostContext( context ) );

		// set myself as a listener
		mWifiManager.getObservers().add( this );

		// initial WiFi secure state
		mIsWifiSecure = false;
		DTCPUtility.WifiSecureState state = getWifiState();
		Log.d(TAG, "WiFi State =" + state);
		setWifiState( state );
		
		// Context and name are stored last; requestDTCPActivation and restoreDTCPActivation check
		// them to tell whether init has finished.
		mApplicationContext = context;
		// get the application's name
		mApplicationName = getApplicationName(context);
    }
    
    /**
     * Only usable after init, since mDTCPUtility is created there.
     */
    public void setActivationUserAgent()
    {
    	mDTCPUtility.setUserAgent(createUserAgent());
    }
    
    private void installAppCert( Object context ) 
    {
    	// Unpacks tlist.zip into the tlist folder under the app data directory; an IOException is
    	// logged and init continues.
    	PlatformUtils.init(PlatformUtils.instance().hostContext(context));
    	String certPath = PlatformUtils.instance().getAppDataDirectory() + CERTIFICATE_DEST_DIR;
    	PlatformUtils.instance().createDir(certPath);
    	try {
			PlatformUtils.instance().unpackZip(CERTIFICATE_ZIP, certPath);
		} catch (IOException e) {
			Log.e(TAG, "App certificate installation fail!", e);
		} 
    }
    
	private String createUserAgent() {
		String twonkyVersion = "0.0";

		// The native call fills response.Value; a null or empty result keeps the 0.0 fallback,
		// giving for example TSDK-Premium/0.0 (Android <release>;<manufacturer> <model>
		// Build/<display>).
		tm_string_class_j response = new tm_string_class_j(null);
		tm_nmc_common_j.tm_nmc_getversion_jni(response);
		if (response.Value != null && response.Value.length() != 0)
		{
			twonkyVersion = response.Value;
		}
	
		String ua = String.format("TSDK-Premium/%s (Android %s;%s %s Build/%s)", 
				twonkyVersion,
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MANUFACTURER,
				android.os.Build.MODEL,
				android.os.Build.DISPLAY);
		
		return ua;    
	}
	
    /**
     * tries to get the application name ...
     */
	private String getApplicationName(Object context)
	{
		PackageManager pm = PlatformUtils.instance().hostContext(context).getApplicationContext().getPackageManager();
	    ApplicationInfo ai = PlatformUtils.instance().hostContext(context).getApplicationContext().getApplicationInfo();
	    // Falls back to the fixed label when no ApplicationInfo is returned.
	    String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(ExampleActivity)");
	    
	    return applicationName;
	}
	
	/**
	 * configures the DTCPUtility's WiFi secure state as configured in the WifiManager
	 */
	private void setWifiState( DTCPUtility.WifiSecureState state ) 
	{
		Log.v(TAG, "setWifiState: " + state);
		// Set through a static method of DTCPUtility, so it does not depend on mDTCPUtility having
		// been created.
		DTCPUtility.setWifiSecureState(state);
    }

	/**
	 * retrieves the current WiFi secure state as configured in the Android settings
	 * @return WifiSecureState
	 */
	/*package*/DTCPUtility.WifiSecureState getWifiState()
	{
		Log.v(TAG, "getWifiState: IN");
		DTCPUtility.WifiSecureState state;        
        
        // Connected WiFi maps to SECURE or UNSECURE according to the manager's secure check, and
        // mIsWifiSecure follows it; VERIFYING is the value a disconnected network keeps.
        state = DTCPUtility.WifiSecureState.WIFISTATE_VERIFYING;
        if ( !mWifiManager.isWifiConnected() )
		{
			Log.d(TAG, "getWifiState, WIFI NOT CONNECTED");
			// A disconnected network is reported as VERIFYING, not UNSECURE, and mIsWifiSecure is
			// cleared.
			state = DTCPUtility.WifiSecureState.WIFISTATE_VERIFYING;
			mIsWifiSecure = false;
		}
		else
		{
			if ( mWifiManager.isWifiSecure() )
			{
				Log.d(TAG, "getWifiState, WIFI IS SECURE"); 
				state = DTCPUtility.WifiSecureState.WIFISTATE_SECURE;
				mIsWifiSecure = true;
			}
			else
			{
				Log.d(TAG, "getWifiState, WIFI IS NOT SECURE");
				state = DTCPUtility.WifiSecureState.WIFISTATE_UNSECURE;
				mIsWifiSecure = false;
			}	
		}

		Log.v(TAG, "getWifiState: state=" + state);
		return state;
	}
	
	public byte[] getDTCPID(){
    	Log.v(TAG, "getDTCPID");
    	// Delegates to DTCPUtility, so init must have run first.
    	return mDTCPUtility.getDTCPID();
    }
    
	private void informObserverWithActivationErrorCode( int _error ){
		// Called from the handler thread for error codes; the code is passed to listeners through
		// the ObserverSet proxy.
		mObservers.proxy().onDTCPActivationFailed(_error);
	}
	
	private void informObserverWithActivationData(){
		Context ctx = (Context) mApplicationContext;
    	String fPath = ctx.getFilesDir().getAbsolutePath();
    	fPath +=  File.separator;
    	
    	// Rebuilds the data file name from ASSETS_BYTES the same way restoreDTCPActivation does,
    	// so both address one file in getFilesDir.
    	byte[] arr = new byte[ASSETS_BYTES.length];
    	for ( int i = 0 ; i < arr.length ; i++ )
    		arr[i] = (byte) (ASSETS_BYTES[i] + 10 + i); 
    	
    	fPath += new String(arr);
    	
    	File assetsFile = new File(fPath);
    	if ( assetsFile.exists() && assetsFile.canRead() )
    	{
    		// The buffer is sized to the file's current length and filled by a single read; if
    		// opening or reading throws, listeners get no callback, and the same holds when the
    		// file is missing or unreadable.
    		byte[] returnArr = new byte[(int) assetsFile.length()];
    		
    		try {
    			FileInputStream in = new FileInputStream(assetsFile);
    			in.read(returnArr);
    	    	in.close();
    		}
    		catch( IOException ioe)
    		{
    			return;
    		}
    		mObservers.proxy().onDTCPActivationFinished(returnArr);
    	}
	}
	
    public static DTCPUWrapper getInstance(){
    	return sInstance;
    }
    
    public void addEventListener(DTCPEventListener listener) {
    	// Null listeners are ignored.
    	if ( listener != null )
    		mObservers.add(listener);
	}
    
    public void removeEventListener(DTCPEventListener listener) {
    	if ( listener != null )
    		mObservers.remove( listener );
	}
    
    public boolean restoreDTCPActivation( byte[] assetsData )
    {
    	boolean restored = false;
    	
    	// A null array, data shorter than 400 bytes, or a call before init has stored the context
    	// returns false without touching the disk.
    	if ( mApplicationContext != null && assetsData != null && assetsData.length >= 400 )
    	{
	    	Context ctx = (Context) mApplicationContext;
	    	String fPath = ctx.getFilesDir().getAbsolutePath();
	    	fPath +=  File.separator;
	    	
	    	byte[] arr = new byte[ASSETS_BYTES.length];
	    	for ( int i = 0 ; i < arr.length ; i++ )
	    		arr[i] = (byte) (ASSETS_BYTES[i] + 10 + i); 
	    	
	    	fPath += new String(arr);
	    	
	    	File assetsFile = new File(fPath);
	    	// An existing file is never overwritten; in that case the method still reports true.
	    	if ( !assetsFile.exists() )
	    	{
		    	try {
		    		FileOutputStream out = new FileOutputStream(assetsFile, false);
		    		out.write(assetsData, 0, assetsData.length);
		    		out.flush();
			    	out.close();
		    		restored = true;
		    	}
		    	catch ( IOException ioe )
		    	{
		    		// not restored
		    	}
		    	
		    	if ( restored )
		    		Log.v(TAG, "restore finished.");
	    	}
	    	else
	    		restored = true;
    	}
    	
    	return restored;
    }
    
    /**
     * this method has to be called, in order to ask for activation .....
     */
    public boolean requestDTCPActivation()
    {
    	boolean requested = false;
    	// Returns false before init completes; this call does not count toward the handler's
    	// activationTries, and a BUSY result also returns false.
    	if ( mApplicationContext != null && mApplicationName != null && mDTCPUtility != null )
    	{
	    	int result = mDTCPUtility.requestActivation( mApplicationName );
	    	if ( result == DTCPUtility.ActivationErrCode.ACTIVATION_ERR_OK.getValue() )
	    		requested = true;
    	}
    	
    	return requested;
    }
    
    /**
     * This interface needs to be implemented by any class, that needs to interact with DTCP operations
     * and needs to know the result of the activation process, because it needs the activation data!!!
     */
    public interface DTCPEventListener
    {
    	/**
    	 * Receives the state code on the handler thread for any code at or above ACTIVATION_ERROR.
    	 */
    	public void onDTCPActivationFailed( int error );
    	/**
    	 * Receives the raw bytes of the activation data file after DTCPUtility reports
    	 * ACTIVATION_ACTIVATED.
    	 */
    	public void onDTCPActivationFinished( byte[] data );
    }
}
