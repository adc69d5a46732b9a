// Stand-in for the outside DLNA SDK's ShareSettings: the folders the embedded server shares.
package com.pv.twonky.localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folders shared by the embedded media server, each with the kinds of media it shares.
 */
public class ShareSettings {

    /** One shared folder. */
    public static final class Share {
        private final String mPath;
        private final boolean mMusic;
        private final boolean mVideo;
        private final boolean mPictures;

        Share(String path, boolean music, boolean video, boolean pictures) {
            mPath = path;
            mMusic = music;
            mVideo = video;
            mPictures = pictures;
        }

        /** @return the folder path */
        public String getPath() {
            return mPath;
        }

        /** @return whether music files of the folder are shared */
        public boolean sharesMusic() {
            return mMusic;
        }

        /** @return whether video files of the folder are shared */
        public boolean sharesVideo() {
            return mVideo;
        }

        /** @return whether picture files of the folder are shared */
        public boolean sharesPictures() {
            return mPictures;
        }
    }

    private final List<Share> mShares = new ArrayList<Share>();

    public ShareSettings() {
    }

    /**
     * Adds a folder. A folder that shares nothing is not added, and a path added before is not
     * added twice.
     *
     * @param path folder path
     * @param music share music
     * @param video share video
     * @param pictures share pictures
     * @return whether the folder was added
     */
    public boolean addShare(String path, boolean music, boolean video, boolean pictures) {
        if (path == null || !(music || video || pictures)) {
            return false;
        }
        for (Share s : mShares) {
            if (s.getPath().equals(path)) {
                return false;
            }
        }
        mShares.add(new Share(path, music, video, pictures));
        return true;
    }

    /** @return the shared folders in the order they were added */
    public List<Share> getShares() {
        return Collections.unmodifiableList(mShares);
    }
}
