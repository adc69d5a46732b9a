/*
 * Defines the two notices that Player sends to its fragments: play-data changes, and panel
 * show/hide with a shared FragmentTransaction. Helper keeps the registered callbacks and sends
 * each notice to all of them.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.app.FragmentTransaction;

import java.util.HashSet;

import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.ui.Logger;

interface PlayerCallback {
    void onPlayDataChanged(PlayData data, PlayerTaskInfo info); //各種更新伝播
    void onHiddenPanelChanged(boolean hidden, FragmentTransaction ft); //パネル表示非表示

    static class Helper {
        /**
         * プレイヤー本体のActivityと各Fragment間で交換する情報に紐づくCallback用。
         */
        private HashSet<PlayerCallback> listeners = new HashSet<PlayerCallback>();

        public void addPlayerCallback(PlayerCallback l){
            Logger.v(l);
            // Because this is a HashSet, registering the same callback twice keeps one entry, and
            // the call order is unspecified.
            listeners.add(l);
        }
        public void removePlayerCallback(PlayerCallback l){
            Logger.v(l);
            listeners.remove(l);
        }

        public void callOnPlayDataChanged(PlayData data, PlayerTaskInfo info){
            for (PlayerCallback l : listeners)
                l.onPlayDataChanged(data, info);
        }
        public void callOnHiddenPanelChanged(boolean hidden, FragmentTransaction ft){
            for (PlayerCallback l : listeners)
                l.onHiddenPanelChanged(hidden, ft);
        }
    }
}
