/*
 * Fragment that shows one content item's details and a play control. All state lives in the
 * arguments Bundle: the item under one key and the playable flag under another. This way both
 * survive fragment re-creation, and setters can be called before or after the view exists.
 * onCreateView fills the text fields from the stored item. The play button starts the player with
 * the item and the "play from start" check.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.Date;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.ui.ByteSize;
import jp.co.gartalin.fsdlna.ui.DaoUtils;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.player.Player;
import jp.co.gartalin.fsdlna.utils.CollectionUtils;
import jp.co.gartalin.fsdlna.utils.StringUtils;

public class ContentDetail extends Fragment implements View.OnClickListener {

    private static final String KEY_CONTENT = "content";

    private static final String KEY_PLAYABLE = "playable";

    /**
     * An empty Bundle is attached at once, so setArgs and setPlayable can write to getArguments()
     * without a null check.
     */
    public ContentDetail() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    /**
     * Returns this so calls can be chained after the constructor.
     */
    public ContentDetail setArgs(DlnaContentInfo content) {
        Bundle args = getArguments();
        args.putSerializable(KEY_CONTENT, content);
        Logger.v(args);
        return this;
    }

    public DlnaContentInfo getArgs() {
        return (DlnaContentInfo) getArguments().getSerializable(KEY_CONTENT);
    }

    /**
     * The flag is always stored. If the view already exists, the play area is updated at once;
     * otherwise onCreateView applies the stored flag later.
     */
    public ContentDetail setPlayable(boolean canPlay) {
        getArguments().putBoolean(KEY_PLAYABLE, canPlay);
        if (getView() != null) {
            updatePlayLayout(getView(), canPlay);
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = inflater.inflate(R.layout.content_detail, container, false);

		DlnaContentInfo content = (DlnaContentInfo) getArguments().getSerializable(KEY_CONTENT);
		// With no stored item the layout is returned unfilled, and the play listener is not wired.
		if (content != null) {
            ((TextView) view.findViewById(R.id.content_detail_name)).setText(content.getDisplayName());
            ((TextView) view.findViewById(R.id.content_detail_broadcast_name)).setText(content.getChannelName());

            // Streams have no fixed start, length or size, so the time summary is left blank.
            if (content.isRealTimeStreaming()) {
                // ストリーミングの場合は概要を空にする
                ((TextView) view.findViewById(R.id.content_detail_summary)).setText("");
            } else {
                ((TextView) view.findViewById(R.id.content_detail_summary)).setText(buildSummary(content));
            }

            // ジャンル
            String genres = CollectionUtils.toMultiLineText(content.getGenres());
            ((TextView) view.findViewById(R.id.content_detail_genre)).setText(genres);
            // 概要1
            String description = CollectionUtils.toMultiLineText(content.getDescriptions());
            ((TextView) view.findViewById(R.id.content_detail_description)).setText(description);
            // 概要2
            String longDescription = CollectionUtils.toMultiLineText(content.getLongDescriptions());
            ((TextView) view.findViewById(R.id.content_detail_long_description)).setText(longDescription);
            // 概要1、2が未設定の場合は、概要ラベルを非表示にする
            if (TextUtils.isEmpty(description) && TextUtils.isEmpty(longDescription)) {
            	View descriptionLabel = view.findViewById(R.id.content_detail_description_label);
            	// INVISIBLE, so the label keeps its space in the layout.
            	descriptionLabel.setVisibility(View.INVISIBLE);
            }
            // The "play from start" option is hidden for streams but keeps its space, because
            // INVISIBLE is used rather than GONE.
            if (content.isRealTimeStreaming()) {
                view.findViewById(R.id.play_from_start).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.play_from_start).setVisibility(View.VISIBLE);
            }
            UiUtils.setOnClickListener(view, this, R.id.play);

            // A missing flag reads as false, so the play area stays hidden until setPlayable(true)
            // is called.
            updatePlayLayout(view, getArguments().getBoolean(KEY_PLAYABLE));
        }
        return view;
    }

    /**
     * Builds "start - end  |  duration  " from the start date and the end date that DaoUtils
     * derives from the duration. "|  size" is appended only when the size is positive, so a size
     * of 0 leaves the summary ending after the duration.
     */
    private static String buildSummary(DlnaContentInfo content) {
		Date date = content.getDate();
		Date endDate = DaoUtils.getEndDate(date, content.getDuration());

		// 開始 - 終了  再生時間 | サイズ
		String summary =
				String.format("%s - %s  |  %s  ",
						StringUtils.formatYyyyMMddHHmm(date),
						StringUtils.formatHHmm(endDate),
						StringUtils.formatHHmmss(content.getDuration()));

		long size = content.getContentSize();
		if (size > 0) {
			summary = summary + String.format("|  %s", ByteSize.textOf(size));
		}
		return summary;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.play:
            // The play option checkbox is read at click time, so the user's current choice is
            // passed to the player.
            Player.startPlayerActivity(getActivity(),
                getArguments().getSerializable(KEY_CONTENT),
                ((Checkable) getView().findViewById(R.id.play_from_start)).isChecked());
            break;
        }
    }

    private static void updatePlayLayout(View view, boolean canPlay) {
        View playLayout = view.findViewById(R.id.play_layout);

        playLayout.setEnabled(canPlay);
        // When not playable the area is GONE, so it takes no space, and it is also disabled.
        playLayout.setVisibility(canPlay ? View.VISIBLE : View.GONE);
    }
}
