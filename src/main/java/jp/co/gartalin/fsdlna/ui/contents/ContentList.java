/*
 * Shows the children of one DLNA folder as a list, with the folder and its title carried in the
 * fragment arguments. On resume or refresh, getContents points DlnaService at that folder, fills
 * the adapter with a snapshot of the service's observable content list and then attaches a
 * ContentListObserver to that same list. The observer holds the fragment weakly, merges later
 * updates into the adapter, sorts them with the shared comparator and posts itself to redraw, or
 * pops the back stack when the list is destroyed. onPause detaches the observer, so updates reach
 * the adapter only between resume and pause. Taps start the player for content or push a nested
 * ContentList for a folder.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.gartalin.fsdlna.DlnaApp;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.ObservableList;
import jp.co.gartalin.fsdlna.ui.DaoUtils;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.dialog.WifiSetting;
import jp.co.gartalin.fsdlna.ui.player.Player;

public class ContentList extends ListFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_FOLDER = "folder";
    private static final String CLASS_NAME = ContentList.class.getSimpleName();

    /**
     * Shared by every ContentList and by their observers; it is built once, and each onViewCreated
     * resets its active key to name ascending.
     */
    private static ContentsComparator comparator;

    /**
     * The service list the current observer is registered on; it is null before the first load and
     * after onPause, which is what the removal guards check.
     */
    private ObservableList<DlnaObjectInfo> contents;
    private ContentListObserver contentsObserver;
    private ContentListState state = ContentListState.NORMAL;

    /**
     * Arguments must be attached before the fragment is added, so an empty bundle is set here and
     * setArgs only fills it in later.
     */
    public ContentList() {
        super();
        setArguments(new Bundle());
        setHasOptionsMenu(true);
    }

    /**
     * Returns this so callers can create and configure the fragment in one expression; the folder
     * is stored as a Serializable so getFolder can read it back from the arguments after the
     * fragment is recreated.
     */
    public ContentList setArgs(String title, DlnaFolderInfo content) {
        Bundle args = getArguments();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_FOLDER, content);
        Logger.v(args);

        return this;
    }

    private String getTitle() {
        return getArguments().getString(KEY_TITLE);
    }

    ContentListState getState() {
        return state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.v("arguments: %s", getArguments());

        if (comparator == null) {
            comparator = new ContentsComparator();
        }
        // CONTENTS_NAME is 2, an even key, so the name comparator becomes the top-priority key in
        // ascending order.
        comparator.updatePriority(ContentsComparator.CONTENTS_NAME);

        Activity act = getActivity();
        ContentAdapter adapter = new ContentAdapter(act);
        adapter.sort(comparator);
        setListAdapter(adapter);
    }

    @Override
    public void setListShown(boolean shown) {
        // ListFragment cannot switch between its list and progress views without a content view,
        // and ContentListObserver may call this before the view exists or after it is gone, so
        // such calls are dropped.
        if (getView() != null) {
            super.setListShown(shown);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.v("title: %s", getTitle());
        DlnaApp.runAfterWorkerThread(this, new Runnable() {
            @Override
            public void run() {
                getContents();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contentlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Logger.v("[%#08x] %s", item.getItemId(), item.getTitle());
        switch (item.getItemId()) {
        case R.id.action_refresh:
            getContents();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    private void getContents() {
        DlnaService service = DlnaService.INSTANCE;
        // The service is told to stop loading before it is switched to this fragment's folder.
        service.stopLoading();
        DlnaFolderInfo folder = getFolder();

        try {
            DaoUtils.changeSubFolder(folder, CLASS_NAME, getActivity());
        } catch (DlnaServiceException ex) {
            // DaoUtils.popBackStack is given this folder and the failure cause, and nothing is
            // loaded or observed.
            this.popBackStack("changeSubFolder Failed onResume!!");
            return;
        }

        // 既にObserverが登録されている (= 再度ココを通ってきた) 場合、Observerを外す。
        if (contents != null && contentsObserver != null) {
            contents.removeObserver(contentsObserver);
        }

        ContentAdapter adapter = getContentAdapter();
        // Without the clear, a refresh would leave the earlier items in the adapter next to the
        // new snapshot.
        adapter.clear();

        // 最初に全部こっちから取得した後、登録する。
        // 既にadapterへ登録したContentInfoを再び登録してはいけない！！
        contents = service.getContentList();
        adapter.addAll(ContentInfoFactory.toUiObjects(contents));

        // The new observer hides the list in its constructor; the list is shown again only when a
        // later listUpdated posts run with updated set.
        contentsObserver = new ContentListObserver(this);
        contents.addObserver(contentsObserver, getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DlnaInfo item = getContentAdapter().getItem(position);
        Logger.v(item);

        // Every item that is not a ContentInfo is cast to DlnaFolderInfo, so the adapter may hold
        // only these two kinds.
        if (item instanceof ContentInfo) {
            onListItemClickAction((ContentInfo) item);
        } else {
            onListItemClickAction((DlnaFolderInfo) item);
        }
    }

    private void onListItemClickAction(ContentInfo content) {
        // When the service asks for the Wi-Fi settings dialog, the dialog is shown instead of
        // starting playback; otherwise the original content object goes to the player.
        if (DlnaService.INSTANCE.isShowWifiSettingDialog(getActivity().getApplicationContext())) {
            WifiSetting.showDialog(getActivity(), true);
        } else {
            Player.startPlayerActivity(getActivity(), content.getOriginal(), false);
        }
    }

    /**
     * The service is switched to the subfolder before its fragment opens; on failure the error is
     * reported and the back stack is popped only when the subfolder is the current server folder,
     * otherwise this list stays as it is.
     */
    private void onListItemClickAction(DlnaFolderInfo subFolder) {
        Activity act = getActivity();
        String className = getClass().getSimpleName();
        try {
            DaoUtils.changeSubFolder(subFolder, className, act);

        } catch (DlnaServiceException ex) {
            UiUtils.handleException(ex, className);
            if (DaoUtils.isCurrentServerFolder(subFolder)) {
                DaoUtils.popBackStack(
                        act.getFragmentManager(),
                        subFolder,
                        "changeSubFolder Failed onItemClick!!");
            }
            return;
        }

        ContentsNavigator.openContentList(getFragmentManager(), subFolder);
    }

    private void popBackStack(String cause) {
        DlnaFolderInfo folder = getFolder();
        DaoUtils.popBackStack(getActivity().getFragmentManager(), folder, cause);
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.v("title: %s", getTitle());
        // Detaching here stops updates from touching the adapter while paused; the next onResume
        // builds a fresh observer.
        if (contents != null && contentsObserver != null) {
            contents.removeObserver(contentsObserver);
        }
        contents = null;
    }

    private DlnaFolderInfo getFolder() {
        return (DlnaFolderInfo) getArguments().getSerializable(KEY_FOLDER);
    }

    private ContentAdapter getContentAdapter() {
        return (ContentAdapter) getListAdapter();
    }

    /**
     * One instance is both the list listener and the Runnable posted back through DlnaApp; the
     * weak reference lets a finished fragment be collected while callbacks are pending, and each
     * callback does nothing once it is gone.
     */
    private static class ContentListObserver implements ListObserver<DlnaObjectInfo>, Runnable {

        WeakReference<ContentList> contentListRef;

        // runnable
        boolean updated;

        private ContentListObserver(ContentList contentList) {
            contentList.setListShown(false);
            contentListRef = new WeakReference<ContentList>(contentList);
        }

        private ContentList getContentList() {
            ContentList contentList = contentListRef.get();
            Logger.v(contentList);
            return contentList;
        }

        @Override
        public void listUpdated(List<DlnaObjectInfo> objects, int from) {
            Logger.v("listUpdated start from %d size %d", from, objects.size());
            Logger.v(DaoUtils.toObjectNames(objects));

            ContentList contentList = getContentList();
            if (contentList != null) {
                ContentAdapter adapter = contentList.getContentAdapter();
                // With notification off, reflect and sort do not each redraw the list; the single
                // redraw happens in run.
                adapter.setNotifyOnChange(false);
                adapter.reflect(ContentInfoFactory.toUiObjects(objects));
                adapter.sort(comparator);
                updated = true;
                DlnaApp.runAfterWorkerThread(contentList, this);
            }
        }

        @Override
        public void listDestroyed(List<DlnaObjectInfo> objects) {
            ContentList contentList = getContentList();
            if (contentList != null) {
                updated = false;
                DlnaApp.runAfterWorkerThread(contentList, this);
            }
        }

        @Override
        public void run() {
            ContentList contentList = getContentList();
            if (contentList != null) {
                if (updated) {
                    contentList.setListShown(true);

                    // setNotifyOnChangeがfalseのため、明示的に通知する
                    contentList.getContentAdapter().notifyDataSetChanged();
                } else {
                    contentList.popBackStack("contentList destroyed!!");
                }
            }
        }
    }
}
