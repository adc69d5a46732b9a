/*
 * Base ArrayAdapter that syncs its rows with a collection, hands out a snapshot list of them, and
 * posts data-change notifications onto the UI thread. Subclasses supply getTitle for toString and
 * can reuse row views through getConvertView, which marks each view with its layout id.
 */
package jp.co.gartalin.fsdlna.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Adapterユーティリティクラス
 */
public abstract class AbsArrayAdapter<T> extends ArrayAdapter<T> {

    public AbsArrayAdapter(Context context) {
        super(context, 0);
    }

    /**
     * 表示テキスト取得
     */
    public abstract String getTitle(int position);

    /**
     * toString
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ContentAdapter [");
        int count = getCount();
        for (int i = 0; i < count; i++) {
            sb.append(getTitle(i));
            if (i + 1 < count) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * ArrayAdapterと同じで再宣言。デバッグ用。
     * 
     * @see android.widget.ArrayAdapter#sort(java.util.Comparator)
     */
    @Override
    public void sort(Comparator<? super T> comparator) {
        Logger.v(comparator);
        super.sort(comparator);
    }

    /**
     * アイテムリストを取得します。
     * 
     * @return アイテムリスト
     */
    public List<T> getItems() {
        List<T> items = new ArrayList<T>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            items.add(getItem(i));
        }
        return items;
    }

    /**
     * 既存Adapter反映
     * 
     * @param datasource データソース
     * @return 登録内容に変更があった場合trueを返却
     */
    public boolean reflect(Collection<? extends T> datasource) {
        boolean changed = false;

        // Null or empty input clears every row and reports a change even when the adapter was
        // already empty.
        if (datasource == null || datasource.isEmpty()) {
            clear();
            return true;
        }

        // Duplicates in the input collapse here, and matching relies on equals and hashCode of T.
        HashSet<T> targets = new HashSet<T>(datasource);

        List<T> items = getItems();
        Iterator<T> it = targets.iterator();
        T object;
        while (it.hasNext()) {
            object = it.next();
            // Each matched item is struck from the snapshot; unmatched ones are appended in
            // HashSet order, not input order. Example: rows [A,B], input {B,C}: B is matched, C
            // appended, A stays in the snapshot and is removed below, giving [B,C] and true.
            if (!items.remove(object)) {
                add(object);
                changed = true;
            }
        }
        // What remains in the snapshot is absent from the input; each leftover removes one
        // matching row.
        for (T object2 : items) {
            remove(object2);
            changed = true;
        }

        return changed;
    }

    public void runNotifyDataSetChangedOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            /**
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                Logger.v();
                notifyDataSetChanged();
            }
        });
    }

    public void runNotifyDataSetChangedOnUiThread(final Fragment fragment) {
        final Activity activity = fragment.getActivity();
        // 親Activityが取れない場合は何もしない
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                /**
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    Logger.v();
                    notifyDataSetChanged();
                }
            });
        }
    }

    public static View getConvertView(AbsArrayAdapter<?> adapter, View convertView, int layoutId) {
        // The view id records which layout a recycled view came from; a view from another layout
        // is dropped so a fresh one is inflated, and setId stamps the id so the next reuse
        // matches.
        if(convertView != null && convertView.getId() != layoutId) {
            convertView = null;
        }
        View view = UiUtils.getConvertView(adapter.getContext(), convertView, layoutId);
        view.setId(layoutId);
        return view;
    }

}
