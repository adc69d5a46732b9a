package jp.co.gartalin.fsdlna.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.ui.settings.UserSteps;

/**
 * The way a user goes to a playing clip, for the player tests: the launcher, the first-run setup,
 * TestRecorder, a folder, a clip row, the Player the navigator starts (request 2); then what the
 * player shows and the host's side of its end (pause, stop, destroy, result to the navigator).
 */
public final class PlayerSession {

    private final UserSteps mRun;
    public final Activity navigator;
    private ActivityController<Player> mPlayer;
    private ShadowActivity.IntentForResult mStart;

    private PlayerSession(UserSteps run) {
        mRun = run;
        navigator = run.navigator();
    }

    /** Starts the app from the launcher, sets it up as a new user does and opens the folder. */
    public static PlayerSession openFolder(String folder) {
        HostSupport.tablet(true);
        PlayerSession session = new PlayerSession(UserSteps.completed("1234"));
        session.tap("TestRecorder");
        session.tap(folder);
        return session;
    }

    /** Taps the row of the navigator's list that shows the name, once it is there. */
    public void tap(String name) {
        HostSupport.tapRow(navigator, name);
    }

    /** Waits until the navigator's list shows a row with the name, and returns its position. */
    public int row(String name) {
        return HostSupport.row(navigator, name);
    }

    /** Taps the clip's row and runs the Player the navigator starts, until it plays. */
    public Player play(String clip) {
        tap(clip);
        return launchPlayer();
    }

    /** Starts the Player for a content as the list does, and runs it until it plays. */
    public Player play(Serializable content) {
        Player.startPlayerActivity(navigator, content, false);
        return launchPlayer();
    }

    private Player launchPlayer() {
        mStart = HostSupport.nextStarted(navigator);
        assertEquals(Player.REQUEST_PLAY, mStart.requestCode);
        mRun.mNavigator.pause().stop();
        mPlayer = Robolectric.buildActivity(Player.class, mStart.intent).setup();
        waitState(PlayerState.PLAYING);
        HostSupport.waitFor("the programme info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.content_name).length() > 0;
            }
        });
        return mPlayer.get();
    }

    public Player player() {
        return mPlayer.get();
    }

    /** @return the player's task in the service, or null once it ended */
    public static PlayerTaskInfo task() {
        if (DlnaService.INSTANCE.getTaskList() == null) {
            return null;
        }
        for (DlnaTaskInfo task : new ArrayList<DlnaTaskInfo>(DlnaService.INSTANCE.getTaskList())) {
            if (task.getTaskType() == DlnaTaskInfo.Type.PLAY) {
                return (PlayerTaskInfo) task;
            }
        }
        return null;
    }

    public void waitState(final PlayerState state) {
        HostSupport.waitFor("the player " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state() == state;
            }
        });
    }

    private PlayerState state() {
        PlayerTaskInfo task = player().getPlayerTaskInfo();
        return task != null ? task.getState() : null;
    }

    /**
     * Waits until the player's task is in the state at a position from..to seconds, and its seek
     * bar shows it.
     */
    public void await(final PlayerState state, final int from, final int to) {
        HostSupport.waitFor(state + " at " + from + ".." + to + " s", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlayerTaskInfo task = player().getPlayerTaskInfo();
                long second = task != null ? task.getSeekPoint() / 1000 : -1;
                int shown = seekBar().getProgress();
                return state() == state && second >= from && second <= to
                        && shown >= from && shown <= to;
            }
        });
    }

    /** @return the first second the seek bar shows after 0 */
    public int firstSecond() {
        HostSupport.waitFor("a position", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seekBar().getProgress() > 0;
            }
        });
        return seekBar().getProgress();
    }

    public View view(int id) {
        return player().findViewById(id);
    }

    public SeekBar seekBar() {
        return (SeekBar) view(R.id.seek);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a control once the player lets it be tapped. */
    public void click(final int id) {
        HostSupport.waitFor("the control " + id + " enabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(id).isEnabled();
            }
        });
        view(id).performClick();
    }

    /** The user holds the seek bar for the time (ms), then drags it to the second. */
    public void drag(int second, long holdMs) {
        SeekBar bar = seekBar();
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setPressed(true);
        HostSupport.pump(holdMs);
        bar.setProgress(second);
        bar.setPressed(false);
        l.onStopTrackingTouch(bar);
    }

    /** The user presses back: the player closes as the host closes a finished activity. */
    public void back() {
        player().onBackPressed();
        closed();
    }

    /**
     * Waits until the player finishes by itself, then lets the host close it and hand its result to
     * the navigator, whose list is shown again.
     *
     * @return the time (ms) the player was seen finishing
     */
    public long finished() {
        HostSupport.waitFor("the player to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().isFinishing();
            }
        });
        long at = System.currentTimeMillis();
        closed();
        return at;
    }

    private void closed() {
        assertTrue(player().isFinishing());
        mPlayer.pause();
        mRun.returnResult(mStart, player());
        mRun.mNavigator.restart().resume();
        mPlayer.stop().destroy();
        HostSupport.waitFor("the play task to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task() == null;
            }
        });
    }
}
