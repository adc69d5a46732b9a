/*
 * Sets up an embedded media server on Android. Default settings put the data, database and cache
 * folders under the platform's executable directory. init prepares those folders and the WiFi
 * manager, and the default shares are whichever of a fixed list of storage mount points exist.
 * init stores the context that newDefaultMediaServerSettings reads, so init must run first.
 */
package com.pv.twonky.localserver.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.twonky.localserver.LocalServerOption;
import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.ShareSettings;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.io.File;

public class TwonkyLocalServerImpl
    extends TwonkyLocalServer
{
    //=========================================================================
    public static final String SHARE_PATHS[] = new String[] {
        Environment.getExternalStorageDirectory().getAbsolutePath(),
        "/Removable/MicroSD",
        "/Removable/SD",
        "/Removable/SDCARD",
        "/mnt/external1",
        "/sdcard-ext",
        "/mnt/sdcard2",
    };
    
    //=========================================================================
    public static LocalServerSettings newDefaultSettings(Context context) {
        // PlatformUtils must be initialized before instance() is used below for the folder and
        // DTCP queries.
        PlatformUtils.init(context);

        LocalServerSettings result = new LocalServerSettings(null, null, null);
        // Every directory option derives from this folder; for an executable directory of
        // /data/app-x the database goes to /data/app-x/db and the cache to /data/app-x/db/cache.
        String pvtFolder = PlatformUtils.instance().getExeDirectory();
        result.setOption(LocalServerOption.APP_DATA_DIRECTORY, pvtFolder);
        result.setOption(LocalServerOption.DATABASE_DIRECTORY, pvtFolder + "/db");
        result.setOption(LocalServerOption.CACHE_DIR, pvtFolder + "/db/cache");
        result.setOption(LocalServerOption.INI_NAME, "twonky-default.ini");
        result.setOption(LocalServerOption.LANGUAGE, getAndroidLanguage(context));
        
        // The secure folder option is set only when the package has DTCP and a path is reported;
        // otherwise it stays unset and init skips creating it.
        if (PlatformUtils.instance().packageHasDtcp()) {
            String secureFolderPath = PlatformUtils.instance().getDefaultSecureFolderPath();
            if (secureFolderPath != null)
                result.setOption(LocalServerOption.SECURE_FOLDER_PATH, secureFolderPath);
        }
        
        return result;
    }
    public LocalServerSettings newDefaultMediaServerSettings() {
        return newDefaultSettings(mContext);
    }
    
    private Context mContext;
    VideoThumbGenerator mThumbGenerator;
    //=========================================================================
    public TwonkyLocalServerImpl(MediaControlDelegate mcDelegate) {
        super(mcDelegate);
    }

    /**
     * CACHE_DIR must be present in the settings, since a null path makes the File constructor
     * throw.
     */
    @Override
    public void init(Object context, LocalServerSettings settings) {
        mContext = (Context)context;
        PlatformUtils.init(mContext);
        
        initThumbGenerator();
        
        addLocalServerListener(new LocalServerAdapter() {
            @Override
            public void onLocalServerScanCompleted(LocalServer twonkyServer) {
            }
        });

        String secureFolderPath = settings.getOption(LocalServerOption.SECURE_FOLDER_PATH);
        if (secureFolderPath != null) {
            Log.d("TwonkyLocalServer", "Create secure folder: " + secureFolderPath + "'");
            PlatformUtils.instance().createDir(secureFolderPath);
        }
        
        String cacheDir = settings.getOption(LocalServerOption.CACHE_DIR);
        // mkdirs also creates a missing db parent; a failure is only logged, and init carries on.
        File dir = new File(cacheDir);
        if (dir.exists() && dir.isDirectory()) {
            Log.d("TwonkyLocalServer", "Directory already exists: " + cacheDir);
        } else if (dir.mkdirs()) {
            Log.d("TwonkyLocalServer", "Created directory: " + cacheDir);
        } else {
            Log.e("TwonkyLocalServer", "Could not create directory: " + cacheDir);
        }
        
        // A failure starting the WiFi manager is logged as a warning and does not abort init.
        try {
            PVWifiManager.getInstance().init(mContext);
        } catch (Exception e) {
            Log.w("TwonkyLocalServer", "Exception starting WiFi Manager", e);
        }
    }
    
    /**
     * Each existing candidate path becomes one share, with all three flags set to the current WiFi
     * state, so with WiFi off the shares are still added with every flag false. If only the
     * external storage root and /mnt/sdcard2 exist, the result holds those two.
     */
    @Override
    public ShareSettings getDefaultShareSettings() {
        ShareSettings result = new ShareSettings();
        boolean wifiEnabled = isWifiEnabled();
        for (String p : SHARE_PATHS) {
            File shareFolderFile = new File(p);
            if (shareFolderFile.exists()) {
                result.addShare(p, wifiEnabled, wifiEnabled, wifiEnabled);
            }
        }
        return result;
    }
    
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the locale's language code unchanged, except that ja is passed on as jp.
     */
    public static String getAndroidLanguage(Context context) {
        Resources r = context.getResources();
        Configuration config = r.getConfiguration();
        String language = config.locale.getLanguage();
        if(language != null && language.equals("ja")) {
            language = "jp";
        }
        return language;
    }

    protected boolean isWifiEnabled() {
        return PVWifiManager.getInstance().isWifiEnabled();
    }
    
    /**
     * A generator is created only when none exists, so repeated init calls keep the first one.
     */
    protected void initThumbGenerator() {
        if (mThumbGenerator == null) {
            Log.d("TwonkyLocalServer", "Video thumbnail generator: init.");
            mThumbGenerator = new VideoThumbGenerator(this);
        }
    }
    /**
     * Releases the generator and clears the field so a later initThumbGenerator builds a fresh
     * one; does nothing when none exists.
     */
    protected void closeThumbGenerator() {
        if (mThumbGenerator != null) {
            Log.d("TwonkyLocalServer", "Video thumbnail generator: close.");
            mThumbGenerator.release();
            mThumbGenerator = null;
        }
    }
}
