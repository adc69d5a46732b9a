/*
 * Supplies the header rows for BaseSettingsActivity's list, one Integer per flipper child. Each
 * integer serves both as the row's view id and as its title string id. In icon mode the rows are
 * disabled for tapping, and the icon is drawn selected on the list's checked row; otherwise the
 * icon is hidden and the rows are clickable.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * Activity側でListViewのアイコン表示で指定したイメージを強調表示するためのAdapter。
 */
class HeaderAdapter extends ArrayAdapter<Integer> {

    /** アイコン表示をする場合はtrue */
    private boolean needIcon;


    /**
     * コンストラクタ
     * @param context 親Activity
     */
    public HeaderAdapter(final Context context) {
        // No layout resource is given to ArrayAdapter because getView inflates its own row layout.
        super(context, 0);
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Disabled rows make ListView skip item clicks, so in icon mode tapping never reaches
        // onListItemClick.
        return !needIcon;   //アイコン表示なら選択不可
    }


    @Override
    public boolean isEnabled(final int position) {
        return !needIcon;   //アイコン表示なら選択不可
    }


    @Override
    public boolean hasStableIds() {
        return needIcon;    //アイコン表示なら安定ID
    }


    /**
     * アイコン表示の必要性を指定する。
     * @param needIcon trueの場合アイコン表示し、選択できない。falseの場合、アイコンを表示しない。
     */
    public void setNeedIcon(final boolean needIcon) {
        Logger.setter(this.needIcon, needIcon);
        this.needIcon = needIcon;
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The parent is cast to ListView, so this adapter may only back a ListView; its checked
        // position drives the icon state.
        final ListView listView = (ListView) parent;
        final View view = UiUtils.getConvertView(getContext(), convertView,
                R.layout.settings_header_item);

        final int titleRes = getItem(position);
        // Giving the row the title id lets BaseSettingsActivity.onListItemClick match it to the
        // flipper child with the same id.
        view.setId(titleRes);

        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (icon != null) {
            if (needIcon) {
                // Only the checked row's icon is selected; for example, after setItemChecked(1,
                // true) only row 1 shows a selected icon.
                icon.setSelected(listView.getCheckedItemPosition() == position);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        final TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(titleRes);
        }

        final TextView explanation = (TextView) view.findViewById(R.id.explanation);
        if (explanation != null) {
            // Only the three known titles get an explanation; any other id leaves the explanation
            // view's text unchanged.
            switch (titleRes) {
            case R.string.password_setting_title:
                explanation.setText(R.string.password_setting_explanation);
                break;

            case R.string.quality_setting_title:
                explanation.setText(R.string.quality_setting_explanation);
                break;

            case R.string.parental_setting_title:
                explanation.setText(R.string.parental_setting_explanation);
                break;

            default:
                //NOP
            }
        }
        return view;
    }

}
