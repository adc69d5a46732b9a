/*
 * Shows the DLNA servers known to DlnaService in a list and lets the user pick one as the browsing
 * root. Loading follows a fixed cycle: getServerList fetches the service's observable list, copies
 * it into the ContentAdapter and registers this fragment as its observer. Later updates then
 * arrive through listUpdated or listDestroyed and are applied by runnables handed to
 * DlnaApp.runAfterWorkerThread. The adapter is installed in onViewCreated, so loading (from
 * onResume, the refresh menu item or a failed click) needs the view to exist. The observer is
 * removed again in onDestroyView.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import jp.co.gartalin.fsdlna.DlnaApp;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.ObservableList;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

import junit.framework.Assert;

public class ServerList extends ListFragment implements ListObserver<DlnaServerInfo> {

    private static final String CLASS_NAME = ServerList.class.getSimpleName();

    /**
     * The list this fragment currently observes. It is replaced on every reload, and the observer
     * is first removed from the old list so that only one list ever feeds this fragment.
     */
    private ObservableList<DlnaServerInfo> mServerList;

    public ServerList() {
        setArguments(new Bundle());
        // Without this flag the fragment's onCreateOptionsMenu is not called, and the refresh item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v(savedInstanceState);

        super.onViewCreated(view, savedInstanceState);

        Activity act = getActivity();
        ContentAdapter adapter = new ContentAdapter(act);

        // getServerList asserts that this adapter exists, so loading must not start before this
        // point.
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        Logger.v();

        super.onResume();

        try {
            // Any Exception thrown while loading finishes the host activity instead of leaving a
            // half-filled list on screen.
            getServerList();

        } catch (Exception e) {
            // This means activity is going to finish.
            Logger.v("Activity is going to finish!");
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        Logger.v();

        super.onDestroyView();

        if (mServerList != null) {
            // Stops update callbacks once the view, and with it the adapter, has been torn down.
            mServerList.removeObserver(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.serverlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.v("[%#08x] %s", item.getItemId(), item.getTitle());

        // Handled items report true; unknown ids fall back to the superclass result.
        boolean consume = true;

        switch (item.getItemId()) {
        case R.id.action_refresh:
            getServerList();
            break;

        default:
            consume = super.onOptionsItemSelected(item);
            break;
        }

        return consume;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.v(position);

        // Each item is a DlnaServerInfo because getServerList fills the adapter straight from the
        // service's server list.
        DlnaServerInfo target = (DlnaServerInfo) getListAdapter().getItem(position);

        try {
            DlnaService.INSTANCE.setCurrentServerRoot(target, true);
            // Removes every back-stack entry down to and including the one tagged
            // ContentsNavigator.ROOT_TAGNAME, leaving the screen beneath it once a server has been
            // chosen.
            getFragmentManager().popBackStack(ContentsNavigator.ROOT_TAGNAME,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, ServerList.CLASS_NAME, getActivity(), R.string.toast_server_updated);
            // After reporting the failure, the list is reloaded so that it reflects the service's
            // current servers.
            getServerList();
        }
    }

    // ========================================
    // @@@ implements ListObserver<DlnaServerInfo>
    // ----------------------------------------

    @Override
    public void listUpdated(List<DlnaServerInfo> list, int from) {
        // The adapter is not touched here. The new list is wrapped in ServerListUpdate and handed
        // to DlnaApp.runAfterWorkerThread.
        DlnaApp.runAfterWorkerThread(this, new ServerListUpdate(list));
    }

    @Override
    public void listDestroyed(List<DlnaServerInfo> list) {
        DlnaApp.runAfterWorkerThread(this, new Runnable() {

            @Override
            public void run() {
                Logger.d();

                ContentAdapter adapter = getListAdapter();

                // The adapter is null when the view is already gone, in which case the clear is
                // skipped.
                if (adapter != null) {
                    adapter.clear();
                }
            }

        });
    }

    // ========================================

    @Override
    public void setListShown(boolean shown) {
        // Updates can arrive after the view is destroyed. Calling super then would fail, so in
        // that case the request is dropped.
        if (getView() != null) {
            super.setListShown(shown);
        }
    }

    @Override
    public ContentAdapter getListAdapter() {
        ContentAdapter adapter = null;

        // getListView needs the fragment's content view, so it is checked first. The method
        // returns null instead of throwing when there is no view.
        if (getView() != null) {
            ListView listView = getListView();

            if (listView != null) {
                adapter = (ContentAdapter) listView.getAdapter();
            }
        }

        return adapter;
    }

    /**
     * Reloads in a set order: detach from the old list, stop the service's loading, hide the list,
     * fetch the new list, fill the adapter, then observe. Because the adapter is filled before
     * observing, updates always apply on top of the initial contents.
     */
    private void getServerList() {
        DlnaService service = DlnaService.INSTANCE;

        if (mServerList != null) {
            mServerList.removeObserver(this);
        }

        service.stopLoading();

        ContentAdapter adapter = getListAdapter();
        Assert.assertNotNull(adapter);

        // Keeps the list hidden until the first ServerListUpdate calls setListShown(true).
        setListShown(false);

        mServerList = service.getServerList();

        adapter.clear();
        // Shows whatever entries the list already holds, before any update arrives.
        adapter.addAll(mServerList);

        // Registers with the activity. Removal happens in onDestroyView or on the next reload.
        mServerList.addObserver(this, getActivity());
    }

    // ========================================
    // @@@ inner classes
    // ----------------------------------------

    class ServerListUpdate implements Runnable {

        /**
         * The list passed to listUpdated, applied later when run executes.
         */
        private List<DlnaServerInfo> list;

        public ServerListUpdate(List<DlnaServerInfo> list) {
            this.list = list;
        }

        @Override
        public void run() {
            Logger.d(list);

            // Reveals the list that getServerList hid while loading.
            ServerList.this.setListShown(true);

            ContentAdapter adapter = getListAdapter();

            if (adapter != null) {
                adapter.reflect(list);
            }
        }

    }

    // ========================================

}
