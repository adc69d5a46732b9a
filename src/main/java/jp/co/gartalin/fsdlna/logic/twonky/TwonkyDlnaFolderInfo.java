/*
 * Represents a browsable folder on a Twonky server: it always reports the FOLDER type and builds
 * its state from container metadata or a bookmark. It passes the server and parent to
 * TwonkyDlnaObjectInfo.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaContainerMetadata;

import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;

public class TwonkyDlnaFolderInfo extends TwonkyDlnaObjectInfo
        implements DlnaFolderInfo
{
    private static final long serialVersionUID = -7912981862662852021L;

    public TwonkyDlnaFolderInfo(TwonkyDlnaServerInfo server,
            TwonkyDlnaInfo parentInfo, MediaContainerMetadata containerMetadata) {
        super(server, parentInfo, containerMetadata);
    }

    /**
     * Used when a saved folder id is rebuilt from bookmarks alone, as the file manager does when
     * restoring the last folder.
     */
    protected TwonkyDlnaFolderInfo(TwonkyDlnaServerInfo server,
            TwonkyDlnaInfo parentInfo, Bookmark bookmark) {
        super(server, parentInfo, bookmark);
    }

    @Override
    public DlnaInfo.Type getType() {
        return DlnaInfo.Type.FOLDER;
    }

}
