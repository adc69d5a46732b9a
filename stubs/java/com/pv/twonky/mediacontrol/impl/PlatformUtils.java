// Stand-in for the outside DLNA SDK's PlatformUtils: host context, private folders and the APK assets
// the SDK unpacks (a missing asset is an IOException; no licence or certificate file is shipped).
package com.pv.twonky.mediacontrol.impl;

import android.content.Context;

import com.pv.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Platform helpers of the SDK (singleton, usable before {@link #init(Context)}).
 */
public class PlatformUtils {

    private static final String TAG = "PlatformUtils";

    private static final PlatformUtils INSTANCE = new PlatformUtils();

    private Context mContext;

    private PlatformUtils() {
    }

    /** Binds the helpers to the application of the context; may be called repeatedly. */
    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            synchronized (INSTANCE) {
                INSTANCE.mContext = app != null ? app : context;
            }
        }
    }

    /** @return the singleton */
    public static PlatformUtils instance() {
        return INSTANCE;
    }

    /**
     * @param context an android Context, or null for the one bound by init
     * @return the context as an android Context
     * @throws IllegalArgumentException when it is something else
     */
    public Context hostContext(Object context) {
        if (context instanceof Context) {
            return (Context) context;
        }
        if (context == null) {
            return context();
        }
        throw new IllegalArgumentException("Not an android Context: " + context.getClass());
    }

    /** @return the private folder that holds the server's database and cache */
    public String getExeDirectory() {
        return context().getFilesDir().getAbsolutePath();
    }

    /** @return the private folder of the SDK's data (certificates go into its "tlist") */
    public String getAppDataDirectory() {
        return context().getFilesDir().getAbsolutePath();
    }

    /** @return whether this build includes DTCP-IP */
    public boolean packageHasDtcp() {
        return true;
    }

    /** @return the private folder for DTCP-IP protected downloads */
    public String getDefaultSecureFolderPath() {
        return new File(context().getFilesDir(), "secure").getAbsolutePath();
    }

    /** Makes the folder and its parents; @return whether it exists afterwards */
    public boolean createDir(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Extracts a zip file of the APK's assets into a folder.
     *
     * @throws IOException when the asset is missing or unreadable, or an entry would leave the
     *         folder
     */
    public void unpackZip(String assetZip, String destDir) throws IOException {
        File dest = new File(destDir);
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(context().getAssets().open(assetZip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File f = new File(dest, entry.getName());
                if (!f.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    createDir(f.getPath());
                    continue;
                }
                createDir(f.getParent());
                OutputStream out = new FileOutputStream(f);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        Log.d(TAG, "Unpacked " + assetZip + " into " + destDir);
    }

    /**
     * Reads the licence zip file of the APK's assets. Nothing of it is kept.
     *
     * @throws IOException when the asset is missing, unreadable or holds no entry
     */
    public void installLicense(String assetZip) throws IOException {
        InputStream in = context().getAssets().open(assetZip);
        ZipInputStream zip = new ZipInputStream(in);
        int entries = 0;
        try {
            byte[] buffer = new byte[8192];
            while (zip.getNextEntry() != null) {
                while (zip.read(buffer) > 0) {
                    // read through the entry
                }
                entries++;
            }
        } finally {
            zip.close();
        }
        if (entries == 0) {
            throw new IOException("No licence in " + assetZip);
        }
        Log.i(TAG, "Licence read from " + assetZip);
    }

    private synchronized Context context() {
        if (mContext == null) {
            throw new IllegalStateException("PlatformUtils.init has not been called");
        }
        return mContext;
    }
}
