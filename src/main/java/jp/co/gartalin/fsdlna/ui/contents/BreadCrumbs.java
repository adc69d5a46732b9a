/*
 * Shows a fragment breadcrumb trail in place of the action-bar title, and logs clicks on it. The
 * trail is wrapped in a horizontal scroll view so a long trail can be scrolled instead of clipped.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentBreadCrumbs;
import android.app.FragmentManager;
import android.content.Context;
import android.widget.HorizontalScrollView;

import jp.co.gartalin.fsdlna.ui.Logger;

public class BreadCrumbs extends FragmentBreadCrumbs implements FragmentBreadCrumbs.OnBreadCrumbClickListener {

    /**
     * Must be called with an Activity that has an action bar, because the custom view is installed
     * there.
     */
    public static void show(Activity act) {
        BreadCrumbs breadcrumbs = new BreadCrumbs(act);
        breadcrumbs.setActivity(act);
        HorizontalScrollView scroll = new HorizontalScrollView(act);
        scroll.addView(breadcrumbs);

        ActionBar actionbar = act.getActionBar();
        actionbar.setDisplayShowCustomEnabled(true);
        // The title is turned off so the breadcrumbs take its place instead of sitting beside it.
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setCustomView(scroll);
        // The trail is its own listener, so every click goes through onBreadCrumbClick below.
        breadcrumbs.setOnBreadCrumbClickListener(breadcrumbs);
    }

    public BreadCrumbs(Context context) {
        super(context);
    }

    @Override
    public boolean onBreadCrumbClick(FragmentManager.BackStackEntry backstack, int flags) {

        Logger.v("flags %08x, backStack %s", flags, backstack);
        // Returning false does not consume the click, so FragmentBreadCrumbs still runs its
        // default back-stack handling.
        return false;
    }
}
