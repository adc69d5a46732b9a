package com.pv.metadataretriever;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PVMediaMetadataRetriever {
    private static boolean sLibLoaded = false;

    static {
        // The library is loaded once, when the class loads. A failure is only logged here and is
        // reported later by the constructor.
        sLibLoaded = loadNativeLibrary();
    }

    private static boolean loadNativeLibrary()
    {
        boolean ret = false;
        try {
        	Log.d("PVMediaMetadataRetrieverJAVA", "pvpcsplayer");
            System.loadLibrary("pvpcsplayer");
            ret = true;
        }
        catch ( UnsatisfiedLinkError ule )
        {
            Log.d("PVMediaMetadataRetrieverJAVA", "WARNING: Could not load the required native library:" + ule);
        }

        // native_init runs only after a successful load, because calling a native method whose
        // library is absent throws UnsatisfiedLinkError.
        if ( ret )
        {
            native_init();
        }

        return ret;
    }

    public PVMediaMetadataRetriever() throws InstantiationException {
    	Log.d("PVMediaMetadataRetrieverJAVA", "PVMediaMetadataRetriever() Constructor");
        // Without the library every construction fails at once, so no native method is ever
        // reached.
        if ( !sLibLoaded )
        {
            throw new InstantiationException("PVMediaMetadataRetriever does not support your device");
        }

        // Native setup runs once per instance, after the library check.
        native_setup();
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param path The path of the input media file.
     * @throws IllegalArgumentException If the path is invalid.
     */
    public native void setDataSource(String path) throws IllegalArgumentException;

    /**
     * Sets the data source (FileDescriptor) to use. It is the
     * caller's responsibility to close the file descriptor. It is safe to
     * do so as soon as this call returns.
     *
     * @param fd the FileDescriptor for the file you want to play
     * @param offset the offset into the file where the data to be played starts, in bytes
     * @param length the length in bytes of the data to be played
     * @throws IllegalArgumentException if the arguments are invalid
     */
    public native void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException;

    /**
     * Sets the data source (FileDescriptor) to use.  It is the
     * caller's responsibility to close the file descriptor. It is safe to
     * do so as soon as this call returns.
     *
     * @param fd the FileDescriptor for the file you want to play
     * @throws IllegalArgumentException if the FileDescriptor is invalid
     */
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException {
    	Log.d("PVMediaMetadataRetrieverJAVA", "PVMediaMetadataRetriever() SetDataSource (FD, ....)");
        // intentionally less than LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to play
     * @throws IllegalArgumentException if the Uri is invalid
     * @throws SecurityException if the Uri cannot be used due to lack of
     *          permission.
     */
    public void setDataSource(Context context, Uri uri)
        throws IllegalArgumentException, SecurityException {

    	Log.d("PVMediaMetadataRetrieverJAVA", "PVMediaMetadataRetriever() SetDataSource (context, ....)");
        if (uri == null) {
            throw new IllegalArgumentException();
        }

        String scheme = uri.getScheme();
        // A missing scheme or "file" is treated as a plain path and skips the content resolver.
        if(scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
            return;
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            try {
                // A failed open, a null result and an invalid descriptor all become
                // IllegalArgumentException, which reaches the caller. The finally block still
                // closes fd.
                fd = resolver.openAssetFileDescriptor(uri, "r");
            } catch(FileNotFoundException e) {
                throw new IllegalArgumentException();
            }
            if (fd == null) {
                throw new IllegalArgumentException();
            }
            FileDescriptor descriptor = fd.getFileDescriptor();
            if (!descriptor.valid()) {
                throw new IllegalArgumentException();
            }
            // A negative declared length means the length is unknown, so the whole-file overload
            // is used.
            if (fd.getDeclaredLength() < 0) {
                setDataSource(descriptor);
            } else {
                setDataSource(descriptor, fd.getStartOffset(), fd.getDeclaredLength());
            }
            return;
        } catch (SecurityException ex) {
        } finally {
            try {
                if (fd != null) {
                    // Closing here is allowed because the descriptor overloads permit closing as
                    // soon as they return.
                    fd.close();
                }
            } catch(IOException ioEx) {
            }
        }

        // Reached only when opening or reading the Uri threw SecurityException. By then fd is
        // closed, and the Uri string is tried as a path or URL instead.
        setDataSource(uri.toString());
    }

    /**
     * Call this method before setDataSource so that the mode is set before calling setDataSource
     * Possible values are MODE_GET_METADATA_ONLY, MODE_CAPTURE_FRAME_ONLY
     * @param mode
     */
    public native void setMode(int mode);
    public native int  getMode();

    /**
     * Call this method to get the metadata on the specified key.
     * Possible values of the keys are METADATA_KEY_...
     * See: MediaMetadataRetriever.java
     * @param key
     */
    public native String extractMetadata(int key);
    /**
     * Call this method to capture the frame.
     */
    public native byte[] captureFrame();
    /**
     * Call this method to check if our thumbnail extraction is supported on this device for this Codec
     */
    public native boolean checkIfThumbnailExtractionSupported();
    /**
     * Call this method to extract the album art before calling captureFrame.
     */
    public native byte[] extractAlbumArt();

    public native void release();

    private native void native_setup();

    private static native final void native_init();

    private native final void native_finalize();

    @Override
    protected void finalize() throws Throwable {
        try {
            // super.finalize still runs even if native_finalize throws.
            native_finalize();
        } finally {
            super.finalize();
        }
    }
    public int mNativeContext;

	/**
	 * Pass these to setMode before calling setDataSource.
	 */
	public static final int MODE_GET_METADATA_ONLY    = 0x01;
	public static final int MODE_CAPTURE_FRAME_ONLY   = 0x02;

	/**
	 * Keys passed to extractMetadata.
	 */
	public static final int METADATA_KEY_CD_TRACK_NUMBER = 0;
    public static final int METADATA_KEY_ALBUM       = 1;
    public static final int METADATA_KEY_ARTIST      = 2;
    public static final int METADATA_KEY_AUTHOR      = 3;
    public static final int METADATA_KEY_COMPOSER    = 4;
    public static final int METADATA_KEY_DATE        = 5;
    public static final int METADATA_KEY_GENRE       = 6;
    public static final int METADATA_KEY_TITLE       = 7;
    public static final int METADATA_KEY_YEAR        = 8;
    public static final int METADATA_KEY_DURATION    = 9;

    public static final int METADATA_KEY_NUM_TRACKS  = 10;
    public static final int METADATA_KEY_CODEC       = 11;
    public static final int METADATA_KEY_RATING      = 12;
    public static final int METADATA_KEY_COMMENT     = 13;
    public static final int METADATA_KEY_COPYRIGHT   = 14;
    public static final int METADATA_KEY_BIT_RATE    = 15;
    public static final int METADATA_KEY_FRAME_RATE  = 16;
    public static final int METADATA_KEY_VIDEO_FORMAT= 17;
    public static final int METADATA_KEY_VIDEO_HEIGHT= 18;
    public static final int METADATA_KEY_VIDEO_WIDTH = 19;
    public static final int METADATA_KEY_WRITER      = 20;
    public static final int METADATA_KEY_MIMETYPE       = 21;
    public static final int METADATA_KEY_DISCNUMBER     = 22;
    public static final int METADATA_KEY_ALBUMARTIST    = 23;
    public static final int METADATA_KEY_DRM_NUM_COUNTS = 24;
    public static final int METADATA_KEY_DRM_IS_PROTECTED = 25;
    public static final int METADATA_KEY_DRM_IS_LICENSE_AVAILABLE = 26;
    public static final int METADATA_KEY_DLA_LICENSE_ISSUER = 27;
    public static final int METADATA_KEY_DLA_NUM_REDIRECT = 28;
    public static final int METADATA_KEY_DRM_LICENSE_TYPE = 29;
    public static final int METADATA_KEY_DRM_LICENSE_START = 30;
    public static final int METADATA_KEY_DRM_LICENSE_EXPIRY = 31;
    public static final int METADATA_KEY_DRM_DURATION = 32;
    public static final int METADATA_KEY_DRM_CONTENT_HEADER = 33;
    public static final int METADATA_KEY_DRM_CAN_USE_AS_RINGTONE = 34;
	// 3gpp compilation
    public static final int METADATA_KEY_COMPILATION = 35;
}
