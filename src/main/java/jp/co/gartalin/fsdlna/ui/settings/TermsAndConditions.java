/*
 * Fragment that shows the terms and conditions with yes and no buttons; yes hands this fragment to
 * the hosting settings activity's complete, and no finishes that activity.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

public class TermsAndConditions extends Fragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v(savedInstanceState);

        View view = inflater.inflate(R.layout.firstsettings_terms_and_conditions, null);

        UiUtils.setOnClickListener(view, this, R.id.yes, R.id.no);

        return view;
    }

    @Override
    public void onClick(View view) {
        Logger.v();

        // The host must be a BaseSettingsActivity, otherwise this cast throws ClassCastException
        // on any click.
        BaseSettingsActivity parent = (BaseSettingsActivity) getActivity();

        switch (view.getId()){
        case R.id.yes:
            parent.complete(this);
            break;

        case R.id.no:
            parent.finish();
            break;

        default:
            break;
        }
    }
}
