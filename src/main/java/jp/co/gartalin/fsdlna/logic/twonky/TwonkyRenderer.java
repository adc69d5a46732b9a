package jp.co.gartalin.fsdlna.logic.twonky;

import android.content.Context;

import com.pv.twonky.localrenderer.android.AndroidLocalRenderers;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;

import java.util.Iterator;

/**
 * Our implementation of the TwonkyRenderer, we override the commands we want to
 * filter.
 */
public class TwonkyRenderer extends AndroidLocalRenderers {

	/** フィルタリングする current MediaItem */
	MediaResource mCurrentResource;

	/** フィルタリングする next MediaItem */
	MediaResource mNextResource;
	
	public TwonkyRenderer(Context context) {
		// The boolean arguments are passed through to AndroidLocalRenderers as they stand.
		super(context, true, true, false);
	}

	/** フィルタリングするResource */
	private MediaResource mTargetResource;

	/** 
	 * フィルタリングするResourceを取得する.
	 * 
	 * @return 現在設定されているフィルタ用 {@link MediaResource}
	 */
	protected MediaResource getTargetResource() {
		return mTargetResource;
	}

	/**
	 * フィルタリングするResourceを設定する.
	 * 
	 * @param resource フィルタリングするResource。nullの場合はフィルタリングを停止する
	 */
	protected void setTargetResource(MediaResource resource) {
		// Affects only later setCurrentMediaItem and setNextMediaItem calls, not items already
		// set.
		mTargetResource = resource;
	}

	@Override
	public MediaControlResult setCurrentMediaItem(MediaResource item) {
		// The stored resource is the substituted one, so getCurrentResource() returns what was
		// really sent.
		mCurrentResource = replaceResource(item);
		return super.setCurrentMediaItem(mCurrentResource);
	}
	
	/**
	 * @return current media resource
	 */
	protected MediaResource getCurrentResource() {
		return mCurrentResource;
	}

	@Override
	public MediaControlResult setNextMediaItem(MediaResource item) {
		mNextResource = replaceResource(item);
		return super.setNextMediaItem(mNextResource);
	}

	/**
	 * @return next media resource
	 */
	protected MediaResource getNextResource() {
		return mNextResource;
	}

	/**
	 * set target media metadata.
	 * if item is null or Target media Resource is null, return itself.
	 * else, return proxy metadata Resource
	 * 
	 * @param item media resource
	 * @return used setting resource.
	 */
	private MediaResource replaceResource(MediaResource item) {
		MediaResource result = item;

		// アイテム終了は通常通りにする
		if ((null == item) || (null == mTargetResource)) {
			return result;
		}

		final String targetUrl = mTargetResource.getUrl();

		MediaObjectMetadata metadata = item.getMediaObjectMetadata();
		// The first resource whose URL equals the target URL wins, in the map's iteration order.
		// If none matches, the original item is used.
		Iterator<MediaResource> iterator = metadata.getResources().values().iterator();
		while (iterator.hasNext()) {
			MediaResource r = iterator.next();
			if (targetUrl.equals(r.getUrl())) {
				result = r;
				break;
			}
		}

		return result;
	}

}
