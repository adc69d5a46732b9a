/*
 * Shows the title, station and start/end time of the content being played, and mirrors the title
 * into the action bar. The fragment registers itself as a player callback when its view is
 * created. Each onPlayDataChanged posts a StateUpdate to the UI thread. In STOPED, PLAYING or
 * PAUSED it fills the views from the reported content; in any other state it clears the station,
 * summary and action-bar title.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.utils.StringUtils;

/**
 * <p>
 * 番組情報表示用のフラグメント
 * </p>
 */
public class Information extends Fragment implements PlayerCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_information, container, false);
        // Registering here means updates start only once a view exists to receive them.
        Player.getPlayer(this).addPlayerCallback(this);
        return view;
    }

    @Override
    public void onHiddenPanelChanged(boolean isHidden, FragmentTransaction fragmentTransaction) {
        if (isHidden) {
            fragmentTransaction.hide(this);
        } else {
            fragmentTransaction.show(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.v(hidden);
        super.onHiddenChanged(hidden);

        // 表示中のみタイトルを選択状態にする
        findContentName(getView()).setSelected(!hidden);
    }

    @Override
    public void onPlayDataChanged(PlayData playData, PlayerTaskInfo playerTaskInfo) {
        Activity act = getActivity();
        // The callback may come from another thread, so the update is posted to the UI thread and
        // dropped when the activity is gone or finishing.
        if (act != null && !act.isFinishing()) {
            act.runOnUiThread(new StateUpdate(playerTaskInfo));
        }
    }

    /** 本体情報の更新処理 */
    private static void updateInformation(View view, PlayData playData) {
        TextView contentName = findContentName(view);

        // タイトルが変わった時だけsetTextする
        if (!playData.getTitle().equals(contentName.getText())) {
            // Only a changed title is written, so repeated updates for the same content leave the
            // title view's text untouched.
            contentName.setText(playData.getTitle());
        }
        contentName.setSelected(true);
        findStationName(view).setText(playData.getStation());

        StringBuilder sb = new StringBuilder();
        // ライブストリーミング中は日付情報は無い
        if (!playData.getRaw().isRealTimeStreaming()) {
            // The summary is a full-width space, the start date and time, " - " and the end time,
            // which PlayData derives as start plus duration.
            sb.append("　");
            sb.append(StringUtils.formatYyyyMMddHHmm(playData.getStartDatetime()));
            sb.append(" - ");
            sb.append(StringUtils.formatHHmm(playData.getEndDatetime()));
        }
        // For real-time streaming the builder stays empty, so the summary is cleared.
        findContentSummary(view).setText(sb);
    }

    /** 状態更新処理。PlayerTaskInfoからViewへ流す。UIスレッドで実行する。 */
    private class StateUpdate implements Runnable {

        /** 状態更新で保持する状態情報 */
        private PlayerTaskInfo info;

        /** コンストラクター。 */
        public StateUpdate(PlayerTaskInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            View view = getView();
            if (view == null) {
                return;
            }

            switch (info.getState()) {
                case STOPED:
                case PLAYING:
                case PAUSED:
                    // 状態更新にともないPlayDataを生成
                    PlayData playData = new PlayData(info.getTargetContent());
                    // A new PlayData wraps the content reported in this update, so the display
                    // follows whatever the player is currently targeting.
                    updateInformation(view, playData);
                    updateActionBarTitle(playData.getTitle());
                    break;

                default:
                    // 「再生」中以外ではUIをクリアしておく
                    findStationName(view).setText("");
                    // The content name is left as it was; only the station, summary and action-bar
                    // title are cleared.
                    findContentSummary(view).setText("");
                    updateActionBarTitle("");
                    break;
            }
        }
    }

    private void updateActionBarTitle(String title) {
        ActionBar actionBar = Player.getPlayer(this).getActionBar();
        if (actionBar != null) {
            // The title is shown after two leading spaces; when the player has no action bar,
            // nothing is set.
            actionBar.setTitle("  " + title);
        }
    }

    private static TextView findContentName(View view) {
        return (TextView) view.findViewById(R.id.content_name);
    }

    private static TextView findStationName(View view) {
        return (TextView) view.findViewById(R.id.station_name);
    }

    private static TextView findContentSummary(View view) {
        return (TextView) view.findViewById(R.id.content_summary);
    }
}
