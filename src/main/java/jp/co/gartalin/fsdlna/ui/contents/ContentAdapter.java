/*
 * List adapter for DLNA browse results. Each row's look and clickability are delegated to a
 * Strategy chosen by the item's type. Servers and folders get a simple icon-and-name row.
 * Renderers get the same row but are disabled. All media types share one strategy, which fills a
 * detailed row and is enabled only when the item can be played. The type's ordinal doubles as the
 * view type, so recycled views are reused only between rows of the same type.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.ui.AbsArrayAdapter;
import jp.co.gartalin.fsdlna.ui.ByteSize;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.utils.StringUtils;

class ContentAdapter extends AbsArrayAdapter<DlnaInfo> {

    /**
     * Per-type behaviour. Each implementation holds no state, so one instance can serve many rows
     * and types.
     */
    private interface Strategy {

        /**
         * Decides whether the row can be clicked; the type is passed along with the item so a
         * strategy need not look it up again.
         */
        boolean isEnabled(DlnaInfo.Type type, DlnaInfo item);

        View getView(ContentAdapter adapter, int position, View convertView, ViewGroup parent);
    }

    /**
     * Used for renderers: the row is drawn like a folder but can never be selected.
     */
    private static class NoneSupport implements Strategy {

        @Override
        public boolean isEnabled(DlnaInfo.Type type, DlnaInfo item) {
            return false;
        }

        @Override
        public View getView(ContentAdapter adapter, int position, View convertView, ViewGroup parent) {
            View cv = getConvertView(adapter, convertView, R.layout.content_list_container);
            DlnaInfo item = adapter.getItem(position);
            ContentIconView icon = UiUtils.findView(cv, R.id.content_icon);
            icon.setDlnaObjectInfo(item);
            TextView name = UiUtils.findView(cv, R.id.content_name);
            name.setText(item.getDisplayName());
            return cv;
        }
    }

    private static class Folder implements Strategy {

        @Override
        public boolean isEnabled(DlnaInfo.Type type, DlnaInfo item) {
            return true;
        }

        @Override
        public View getView(ContentAdapter adapter, int position, View convertView, ViewGroup parent) {
            View cv = getConvertView(adapter, convertView, R.layout.content_list_container);
            DlnaInfo item = adapter.getItem(position);
            ContentIconView icon = UiUtils.findView(cv, R.id.content_icon);
            icon.setDlnaObjectInfo(item);
            TextView name = UiUtils.findView(cv, R.id.content_name);
            name.setText(item.getDisplayName());
            return cv;
        }
    }

    private static class Server implements Strategy {

        @Override
        public boolean isEnabled(DlnaInfo.Type type, DlnaInfo item) {
            return true;
        }

        @Override
        public View getView(ContentAdapter adapter, int position, View convertView, ViewGroup parent) {
            View cv = getConvertView(adapter, convertView, R.layout.content_list_container);
            DlnaInfo item = adapter.getItem(position);
            ContentIconView icon = UiUtils.findView(cv, R.id.content_icon);
            icon.setDlnaObjectInfo(item);
            TextView name = UiUtils.findView(cv, R.id.content_name);
            name.setText(item.getDisplayName());
            return cv;
        }
    }

    private static class Content implements Strategy {

        @Override
        public boolean isEnabled(DlnaInfo.Type type, DlnaInfo item) {
            // Items of the media types must implement DlnaContentInfo; only items whose content
            // can be played are clickable.
            DlnaContentInfo content = (DlnaContentInfo) item;
            return content.canPlay();
        }

        @Override
        public View getView(ContentAdapter adapter, int position, View convertView, ViewGroup parent) {
            View cv = getConvertView(adapter, convertView, R.layout.content_list_item);
            // The cast needs items of media types to be ContentInfo wrappers, the kind
            // ContentInfoFactory.toUiObjects produces for content objects.
            ContentInfo content = (ContentInfo) adapter.getItem(position);
            Resources res = adapter.getContext().getResources();
            boolean stream = content.isRealTimeStreaming();

            ContentIconView icon = UiUtils.findView(cv, R.id.content_icon);
            icon.setDlnaObjectInfo(content);
            TextView name = UiUtils.findView(cv, R.id.content_name);
            name.setText(content.getDisplayName());
            TextView rate = UiUtils.findView(cv, R.id.content_rate);

            int ratingAge      = content.getContentRating();
            String ratingText;
            // Ages below 4 give an empty string, so the rating view is hidden. For example, 0
            // hides the view, while 12 shows the formatted age text.
            if (ratingAge < 4) {
            	ratingText = "";
            } else {
            	ratingText = res.getString(R.string.contents_parental_age, ratingAge);
            }
            setText(rate, ratingText);

            TextView broadcastName = UiUtils.findView(cv, R.id.content_broadcast_name);
            // Known broadcast codes map to short bracketed labels. Any other code leaves the label
            // empty, which hides the view.
            String tmpBroadcast = content.getBroadcast();
            String broadcast;
            broadcast = "";
            if (tmpBroadcast.equals("ARIB_TB")) {
            	broadcast = "[地デジ]";
            } else if (tmpBroadcast.equals("ARIB_BS")) {
            	broadcast = "[BS]";
            } else if (tmpBroadcast.equals("ARIB_CS")) {
            	broadcast = "[CS]";
            } else if (tmpBroadcast.equals("CATV_CB")) {
            	broadcast = "[CATV]";
            } else if (tmpBroadcast.equals("CATV_JC")) {
            	broadcast = "[JCHITS]";
            }
            setText(broadcastName, broadcast);

            TextView channelName = UiUtils.findView(cv, R.id.content_channel_name);
            setText(channelName, content.getChannelName());

            TextView date = UiUtils.findView(cv, R.id.content_date);
            // For real-time streams the date, duration and size are blanked, so all three views
            // are hidden.
            setText(date, stream ? "" : StringUtils.formatYyyyMMddHHmm(content.getDate()));

            TextView time = UiUtils.findView(cv, R.id.content_time);
            setText(time, stream ? "" : StringUtils.formatHHmmss(content.getDuration()));

            TextView size = UiUtils.findView(cv, R.id.content_size);
            long contentSize = content.getContentSize();
            // A size of 0 or less shows nothing. A positive size is formatted by ByteSize.
            setText(size, stream ? "" : contentSize > 0 ? ByteSize.textOf(contentSize) : "");

            // チェックボックスは表示しない
            View checkbox = cv.findViewById(R.id.content_checkbox);
            // This layout holds a checkbox, but it is always hidden in this adapter.
            UiUtils.setGone(checkbox);

            return cv;
        }

        /**
         * Empty or null text sets the view to GONE, so the row closes up the gap. Non-empty text
         * makes the view visible again, which matters because a recycled row may have hidden it
         * earlier.
         */
        private static void setText(TextView view, String text) {
            if (TextUtils.isEmpty(text)) {
                UiUtils.setGone(view);
            } else {
                UiUtils.setVisible(view);
            }
            view.setText(text);
        }
    }

    /**
     * Maps each DlnaInfo.Type to its strategy. Any type that can appear in the list must be
     * registered here, because lookups use the result directly.
     */
    private static final EnumMap<DlnaInfo.Type, Strategy> TYPESTRATEGY;

    static {
        TYPESTRATEGY = new EnumMap<DlnaInfo.Type, Strategy>(DlnaInfo.Type.class);

        Strategy noneSupport = new NoneSupport();
        Strategy server = new Server();
        Strategy folder = new Folder();
        Strategy content = new Content();

        TYPESTRATEGY.put(DlnaInfo.Type.RENDERER, noneSupport);
        TYPESTRATEGY.put(DlnaInfo.Type.SERVER, server);
        TYPESTRATEGY.put(DlnaInfo.Type.FOLDER, folder);
        TYPESTRATEGY.put(DlnaInfo.Type.CONTENT, content);
        // The four media types share one Content instance; this works because it holds no state.
        TYPESTRATEGY.put(DlnaInfo.Type.VIDEO, content);
        TYPESTRATEGY.put(DlnaInfo.Type.AUDIO, content);
        TYPESTRATEGY.put(DlnaInfo.Type.IMAGE, content);
    }

    public ContentAdapter(Context context) {
        super(context);
    }

    @Override
    public String getTitle(int position) {
        DlnaInfo item = getItem(position);
        // A null item gives a null title instead of failing.
        return item == null ? null : item.getDisplayName();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position, which is needed
        // because renderer rows and unplayable content are disabled.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        DlnaInfo item = getItem(position);
        // The ordinal is used as the view type. getViewTypeCount returns the number of enum
        // values, so every ordinal falls within the allowed range.
        return item.getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return DlnaInfo.Type.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled;
        // Positions past the item count (for example extra rows a ListView may add) go to the base
        // class instead of reading an item.
        if (position >= getCount()) {
            enabled = super.isEnabled(position);
        } else {
            DlnaInfo item = getItem(position);
            DlnaInfo.Type type = item.getType();
            enabled = TYPESTRATEGY.get(type).isEnabled(type, item);
        }
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DlnaInfo item = getItem(position);
        DlnaInfo.Type type = item.getType();
        Strategy strategy = TYPESTRATEGY.get(type);
        View view = strategy.getView(this, position, convertView, parent);
        // The view's enabled state matches isEnabled, so disabled rows also look disabled.
        view.setEnabled(strategy.isEnabled(type, item));
        return view;
    }
}
