/*
 * Lets the user pick high or low quality with a radio group. The current value is read from
 * SettingPreferences when the view is created and each time the fragment is shown or hidden. OK
 * saves the selection straight to SettingPreferences rather than to the activity's pending Bundle,
 * and it does not call complete.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.common.SettingPreferences;
import jp.co.gartalin.fsdlna.logic.common.SettingPreferences.Quality;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * 品質設定
 *
 */
public class QualitySetting extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle state) {
        final View view = inflater.inflate(R.layout.settings_quality, null);
        UiUtils.setOnClickListener(view, this, R.id.ok);
        return view;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Logger.v();
        initItems(view);
    }


    @Override
    public void onHiddenChanged(final boolean hidden) {
        Logger.v(hidden);
        super.onHiddenChanged(hidden);
        initItems(getView());
    }


    private static void initItems(final View rootView) {
        final RadioGroup radioGroup = findQualityRadioGroup(rootView);
        // Low is the default, so any stored value other than QUALITY_HIGH shows the low button.
        int checkId = R.id.quality_radio_low;
        final Quality quality = SettingPreferences.INSTANCE.getQuality();
        if (quality == Quality.QUALITY_HIGH) {
            checkId = R.id.quality_radio_high;
        }
        radioGroup.check(checkId);
    }


    @Override
    public void onClick(final View v) {
        Logger.v();
        final RadioGroup radioGroup = findQualityRadioGroup(getView());

        // Anything but the high button, including no selection, saves QUALITY_LOW.
        Quality quality = Quality.QUALITY_LOW;
        if (radioGroup.getCheckedRadioButtonId() == R.id.quality_radio_high) {
            quality = Quality.QUALITY_HIGH;
        }
        SettingPreferences.INSTANCE.saveQuality(quality);
    }


    /** @return RadioGroup */
    private static RadioGroup findQualityRadioGroup(final View view) {
        return (RadioGroup) view.findViewById(R.id.quality_group);
    }

}
