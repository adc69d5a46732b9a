/*
 * Robolectric tests drive DlnaService downloads, deletes and cancels against the fake recorder
 * ("TestRecorder") and the tablet's own server, found as server(null). The Tasks observer is
 * attached to the service's task list; it registers itself on each new task, records that task's
 * progress numerators and how it finished, and can stall one progress step. A test must call
 * servers(), directly or through start(), before it creates a task, or the task's steps are not
 * recorded. Files are checked on disk by walking external storage for .mp4 files.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.gartalin.fsdlna.HostSupport.open;
import static jp.co.gartalin.fsdlna.HostSupport.server;

import android.content.Intent;
import android.os.Environment;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaCancelException;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.TaskObserver;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.ui.player.PlayerSession;

/** Job 11: download to the tablet with progress and cancel, delete, free space (DlnaService). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * DlnaService is a single shared instance, so tearDown must close it after every test.
     */
    private static final DlnaService SERVICE = DlnaService.INSTANCE;

    /**
     * Tasks is reset by each new task that appears, so its fields describe the latest task.
     */
    private final Tasks mTasks = new Tasks();

    @After
    public void tearDown() throws Exception {
        SERVICE.closeService();
    }

    @Test
    public void twoClipsDownloadWithProgressListUnderTheTabletAndOneIsDeleted() throws Exception {
        PlayerSession s = PlayerSession.openFolder("anime");
        servers();
        // The arguments are 1000 blocks in all, 300 free and 250 available; the expected size is
        // 250 × BLOCK_SIZE, so the downloadable size follows the available count, not the free
        // one.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, SERVICE.getDownloadableSize());

        List<DlnaObjectInfo> anime = open(entry(open(server("TestRecorder")), "anime"));
        DlnaContentInfo clip1 = (DlnaContentInfo) entry(anime, "clip1");
        DlnaContentInfo clip2 = (DlnaContentInfo) entry(anime, "clip2");
        DlnaTaskInfo task = SERVICE.download(Arrays.<DlnaContentInfo>asList(clip1, clip2));
        mTasks.waitForEnd(task);
        assertNull(mTasks.mError);
        List<Long> progress = new ArrayList<Long>(mTasks.mProgress);
        // The numerator runs across items, with 100 per item: two clips go from 0 to 200.
        assertEquals(Long.valueOf(0), progress.get(0));
        assertEquals(Long.valueOf(200), progress.get(progress.size() - 1));
        // More than two recorded steps means at least one step lies strictly between 0 and 200.
        assertTrue("a step between start and end: " + progress, progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue("rising: " + progress, progress.get(i) >= progress.get(i - 1));
        }

        String share = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The tablet's server shows the external storage path as an entry, and the downloads land
        // under its Movies folder.
        DlnaInfo folder = entry(open(entry(open(server(null)), share)), "Movies");
        List<DlnaObjectInfo> movies = open(folder);
        assertEquals(2, movies.size());
        assertEquals(clip1.getContentSize(), ((DlnaContentInfo) entry(movies, "clip1")).getContentSize());
        assertEquals(clip2.getContentSize(), ((DlnaContentInfo) entry(movies, "clip2")).getContentSize());
        // storedClips sorts the names, so this check does not depend on the order of the files on
        // disk.
        assertEquals(Arrays.asList("clip1.mp4", "clip2.mp4"), storedClips());

        // Playing the downloaded clip from the tablet's server shows that the stored file plays,
        // not just that it exists.
        s.play(entry(movies, "clip1"));
        s.await(PlayerState.PLAYING, s.firstSecond() + 1, 6);
        s.back();

        // Deleting clip2 from the tablet must end without error, drop its row and remove its file,
        // leaving clip1.
        mTasks.waitForEnd(SERVICE.delete(
                Collections.singletonList((DlnaContentInfo) entry(movies, "clip2"))));
        assertNull(mTasks.mError);
        movies = open(folder);
        assertEquals(1, movies.size());
        entry(movies, "clip1");
        assertEquals(Arrays.asList("clip1.mp4"), storedClips());
    }

    @Test
    public void cancellingARunningDownloadRemovesTheTaskAndItsPartialFile() throws Exception {
        start();
        DlnaContentInfo clip1 = (DlnaContentInfo) entry(
                open(entry(open(server("TestRecorder")), "anime")), "clip1");
        // The latch is set before the download starts, so the first progress step inside the first
        // item blocks until it is counted down.
        mTasks.mHold = new CountDownLatch(1);
        final DlnaTaskInfo task = SERVICE.download(Collections.singletonList(clip1));
        HostSupport.waitFor("the download to be under way", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mTasks.mHeld.get();
            }
        });
        List<File> partial = stored();
        assertEquals(1, partial.size());
        // The file is strictly between empty and full size, which shows the download was stopped
        // partway.
        assertTrue(partial.get(0).length() > 0 && partial.get(0).length() < clip1.getContentSize());

        // cancelTask runs on its own thread because it blocks on the task while the held step
        // holds it; on the test thread it would block the test.
        final Thread canceller = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SERVICE.cancelTask(task);
                } catch (DlnaServiceException e) {
                    throw new AssertionError(e);
                }
            }
        });
        canceller.start();
        // cancelTask has made its cancel once it waits for the task the held download step holds.
        HostSupport.waitFor("the cancel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLockInfo names the object the thread is blocked on; matching its identity
                // hash with the task's shows the canceller is waiting on the task itself.
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(canceller.getId());
                return info != null && info.getLockInfo() != null
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(task);
            }
        });
        // Releasing the held step lets the download go on, so it can take note of the cancel and
        // end.
        mTasks.mHold.countDown();
        mTasks.waitForEnd(task);
        // The join is bounded by STEP_MS, so a cancelTask that never returns fails the assert
        // below instead of hanging the test.
        canceller.join(HostSupport.STEP_MS);
        assertFalse("cancelTask returned", canceller.isAlive());
        assertTrue(mTasks.mError instanceof DlnaCancelException);
        // The partial file must be removed along with the task.
        assertEquals(Collections.emptyList(), stored());
        // Browsing the recorder again shows it still answers after the cancel.
        entry(open(server("TestRecorder")), "anime");
    }

    @Test
    public void aDeleteTheServerRefusesEndsTheTaskInError() throws Exception {
        start();
        DlnaInfo anime = entry(open(server("TestRecorder")), "anime");
        DlnaContentInfo clip1 = (DlnaContentInfo) entry(open(anime), "clip1");
        mTasks.waitForEnd(SERVICE.delete(Collections.singletonList(clip1)));
        // The fake recorder refuses the delete, and the task must end with a service error that is
        // not a cancel.
        assertTrue(mTasks.mError instanceof DlnaServiceException);
        assertFalse(mTasks.mError instanceof DlnaCancelException);
        // The refused clip must still be listed.
        entry(open(anime), "clip1");
    }

    /** Starts the app from the launcher (its setup left open) and waits for both servers. */
    private void start() {
        HostSupport.tablet(true);
        HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        servers();
    }

    /** Waits for the recorder and the tablet's own server, and follows the service's tasks. */
    private void servers() {
        HostSupport.waitFor("the recorder and the tablet's server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server("TestRecorder") != null && server(null) != null;
            }
        });
        // The observer is attached only after both servers are found, and it sees only tasks
        // created after this point.
        SERVICE.getTaskList().addObserver(mTasks);
    }

    private static DlnaObjectInfo entry(List<DlnaObjectInfo> list, String name) {
        for (DlnaObjectInfo info : list) {
            if (name.equals(info.getDisplayName())) {
                return info;
            }
        }
        // A missing name fails with the whole list in the message, which shows what was found
        // instead.
        throw new AssertionError(name + " not in " + list);
    }

    /** @return the video files in the tablet's storage */
    private static List<File> stored() {
        List<File> out = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), out);
        return out;
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path it cannot list; that is treated as an empty folder.
        for (File f : files != null ? files : new File[0]) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().endsWith(".mp4")) {
                out.add(f);
            }
        }
    }

    private static List<String> storedClips() {
        List<String> names = new ArrayList<String>();
        for (File f : stored()) {
            names.add(f.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** Follows every task in the service's list: its progress steps and how it ended. */
    private static final class Tasks implements ListObserver<DlnaTaskInfo>, TaskObserver {
        final List<Long> mProgress = Collections.synchronizedList(new ArrayList<Long>());
        final List<DlnaTaskInfo> mSeen = new ArrayList<DlnaTaskInfo>();
        final AtomicBoolean mHeld = new AtomicBoolean();
        /** When set, the first progress step inside the first item waits for it (a slow network). */
        volatile CountDownLatch mHold;
        volatile DlnaTaskInfo mEnded;
        volatile Throwable mError;

        @Override
        public void listUpdated(List<DlnaTaskInfo> elements, int size) {
            // The loop runs over a copy, so changes to the service's list during the loop do not
            // disturb it.
            for (DlnaTaskInfo task : new ArrayList<DlnaTaskInfo>(elements)) {
                // mSeen keeps this observer from being added to the same task twice.
                if (!mSeen.contains(task)) {
                    mSeen.add(task);
                    mProgress.clear();
                    mEnded = null;
                    task.addTaskObserver(this);
                }
            }
        }

        @Override
        public void listDestroyed(List<DlnaTaskInfo> elements) {
        }

        @Override
        public void progressChanged(DlnaTaskInfo task, long numerator, long denominator) {
            mProgress.add(numerator);
            // mHold is read once into a local, so a concurrent change cannot split the null check
            // from the await.
            CountDownLatch hold = mHold;
            // compareAndSet allows one hold per test, and 0 < numerator < 100 places it inside the
            // first item, after a first step has already been written.
            if (hold != null && numerator > 0 && numerator < 100 && mHeld.compareAndSet(false, true)) {
                try {
                    // The wait is capped at STEP_MS, so a latch that is never counted down does
                    // not block the download forever.
                    hold.await(HostSupport.STEP_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void taskFinished(DlnaTaskInfo task, Throwable th) {
            // mError is written before the volatile mEnded, so a waiter that sees mEnded == task
            // also reads this task's error.
            mError = th;
            mEnded = task;
        }

        /** Waits until the task has ended and left the service's task list. */
        void waitForEnd(final DlnaTaskInfo task) {
            HostSupport.waitFor("the end of " + task, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A task counts as ended only once it has both reported its finish and left
                    // the service's list, so the next open or assert sees the final state.
                    return mEnded == task && !SERVICE.getTaskList().contains(task);
                }
            });
        }
    }
}
