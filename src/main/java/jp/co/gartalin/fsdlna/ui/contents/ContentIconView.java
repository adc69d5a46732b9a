/*
 * Square icon for a DLNA list entry. The background is the media-type icon, and a "new" badge sits
 * in the top-right corner. All three constructors run the same init, so the badge exists however
 * the view is inflated. setDlnaObjectInfo is called for each row bind and resets both the
 * background and the badge.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.common.Logs;

public class ContentIconView extends RelativeLayout {

    private ImageView mNewBadge;

    public ContentIconView(Context context) {
        super(context);
        init(context);
    }

    public ContentIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The badge is added as the only child. RIGHT|TOP gravity places it in the corner over the
     * background icon.
     */
    private void init(Context context) {
        mNewBadge = new ImageView(context);
        mNewBadge.setImageResource(R.drawable.ic_new);
        addView(mNewBadge);
        setGravity(Gravity.RIGHT | Gravity.TOP);
    }

    public void setDlnaObjectInfo(DlnaInfo info) {
        // MediaType.of maps the item to its icon resource, which replaces any background left from
        // a recycled row.
        setBackgroundResource(MediaType.of(info).getIconResourceId());

        if (info instanceof DlnaContentInfo) {
            DlnaContentInfo content = (DlnaContentInfo) info;
            URL url = content.getThumbnail();
            if (url != null) {
                // The thumbnail URL is only logged; the shown icon always comes from the media
                // type.
                Logs.debug(this, "thumbnail url is %s", url);
            }
        }

        boolean isNew = false;
        if (info instanceof DlnaContentInfo) {
            DlnaContentInfo content = (DlnaContentInfo) info;
            // The badge shows only for content that is both new and playable. Servers, folders and
            // renderers never show it.
            isNew = content.isNew() && content.canPlay();
        }
    	// Alpha 0 hides the badge while it keeps its place, and 255 shows it fully.
    	mNewBadge.setImageAlpha(isNew ? 255 : 0);
    }

	@SuppressWarnings("unused")
	private void setBackgroundAsync(URL url) {
		AsyncTask<URL, Void, Drawable> task = new AsyncTask<URL, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(URL... params) {
				return loadThumbnail(params[0]);
			}

			@Override
			protected void onPostExecute(Drawable result) {
				setBackground(result);
			}
		};
		task.execute(url);
    }

    private Drawable loadThumbnail(URL url) {
    	InputStream strm = null;
    	try {
			strm = url.openStream();
			return Drawable.createFromStream(strm, "");
		} catch (IOException e) {
			Logs.error(this, e);
		} finally {
			if (strm != null) {
				try {
					strm.close();
				} catch (IOException e) {
					Logs.error(this, e);
				}
			}
		}
		return null;
	}
}
