// Stand-in for the outside DLNA SDK's VideoThumbGenerator: makes thumbnails of the embedded server's
// videos with the platform's ThumbnailUtils (none come out where the platform cannot decode video).
package com.pv.twonky.localserver.impl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * After each scan of the server, writes a JPEG thumbnail of every video that has none (or an
 * older one) into the server's cache folder, on a thread of its own.
 */
class VideoThumbGenerator {

    private static final String TAG = "VideoThumbGenerator";

    private final TwonkyLocalServerImpl mServer;
    private final ExecutorService mWorker;
    private final LocalServerAdapter mListener;
    private volatile boolean mReleased;

    VideoThumbGenerator(TwonkyLocalServerImpl server) {
        mServer = server;
        mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        mListener = new LocalServerAdapter() {
            @Override
            public void onLocalServerScanCompleted(LocalServer localServer) {
                final List<File> videos = mServer.getScannedVideos();
                try {
                    mWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            generate(videos);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    Log.d(TAG, "Released");
                }
            }
        };
        server.addLocalServerListener(mListener);
    }

    /** Stops making thumbnails; the ones made stay in the cache folder. */
    void release() {
        mReleased = true;
        mServer.removeLocalServerListener(mListener);
        mWorker.shutdownNow();
    }

    private void generate(List<File> videos) {
        for (File video : videos) {
            if (mReleased) {
                return;
            }
            File thumb = mServer.thumbnailFile(video);
            if (thumb == null || !video.isFile()
                    || (thumb.isFile() && thumb.lastModified() >= video.lastModified())) {
                continue;
            }
            Bitmap bitmap;
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(video.getPath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                bitmap = null;
            }
            if (bitmap == null) {
                Log.d(TAG, "No thumbnail for " + video);
                continue;
            }
            OutputStream out = null;
            try {
                thumb.getParentFile().mkdirs();
                out = new FileOutputStream(thumb);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + thumb, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                bitmap.recycle();
            }
        }
    }
}
