/*
 * Edits the parental rating switch and age. Fields are loaded from DlnaService when the view is
 * created and each time the fragment is shown or hidden, so unsaved edits are replaced by the
 * stored values. The switch enables or disables the age picker. OK asks the hosting settings
 * activity for password confirmation. On permission, the chosen values go into the activity's
 * pending Bundle and complete is called; a refusal changes nothing.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirmListener;

/**
 * 年齢制限設定
 *
 */
public class ParentalSetting extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        PasswordConfirmListener {

    /** クラス名 */
    private static final String CLASS_NAME = ParentalSetting.class.getSimpleName();


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle state) {
        final View view = inflater.inflate(R.layout.settings_parental, null);
        UiUtils.setOnClickListener(view, this, R.id.ok);
        // The listener is attached before initItems sets the switch. A stored value that differs
        // from the layout's initial state therefore updates the label and the age picker through
        // onCheckedChanged.
        findParentalSwitch(view).setOnCheckedChangeListener(this);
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


    private void initItems(final View rootView) {
        try {
            // Enable and age are read in separate try blocks, so a failure on the first still sets
            // the picker range and age.
            findParentalSwitch(rootView).setChecked(DlnaService.INSTANCE.isRatingEnable());
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }

        final Resources res = getResources();
        final NumberPicker age = findParentalAge(rootView);
        // The range comes from integer resources and is set before the value, since NumberPicker
        // keeps its value within min and max.
        age.setMinValue(res.getInteger(R.integer.parental_min_age));
        age.setMaxValue(res.getInteger(R.integer.parental_max_age));

        try {
            age.setValue(DlnaService.INSTANCE.getRatingAge());
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }


    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        Logger.v();
        buttonView.setText(isChecked ? R.string.parental_switch_on : R.string.parental_switch_off);
        final View view = getView();
        // Both the container and the picker are toggled, so the whole age row follows the switch.
        findParentalAgeLayout(view).setEnabled(isChecked);
        findParentalAge(view).setEnabled(isChecked);
    }


    @Override
    public void onClick(final View v) {
        Logger.v();
        getParent(this).showPasswordConfirm(this);
    }


    @Override
    public void onPermit(final DialogInterface dialog, final Activity activity) {
        final BaseSettingsActivity parent = getParent(this);
        final View view = getView();
        // The dialog and activity arguments are unused. The values go into the pending Bundle, and
        // the activity's complete decides when they take effect.
        parent.setParentalEnable(findParentalSwitch(view).isChecked());
        parent.setAge(findParentalAge(view).getValue());
        parent.complete(this);
    }


    @Override
    public void onForbid(final DialogInterface dialog, final Activity activity) {
        //NOP
    }


    private static BaseSettingsActivity getParent(final Fragment f) {
        // The cast requires the hosting activity to extend BaseSettingsActivity.
        return (BaseSettingsActivity) f.getActivity();
    }


    /** @return Switch */
    private static Switch findParentalSwitch(final View view) {
        return (Switch) view.findViewById(R.id.switcher);
    }


    /** @return age */
    private static NumberPicker findParentalAge(final View view) {
        return (NumberPicker) view.findViewById(R.id.age);
    }


    /** @return layout_age */
    private static ViewGroup findParentalAgeLayout(final View view) {
        return (ViewGroup) view.findViewById(R.id.layout_age);
    }

}
