package jp.co.gartalin.fsdlna.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.FakeRecorder;
import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirm;
import jp.co.gartalin.fsdlna.ui.settings.UserSteps;

/**
 * Job 7: a programme rated above the age set is masked in the list and paused in the player
 * until the PIN is entered. The recorder lists two programmes: "late show", rated as a recorder
 * rates a programme (upnp:rating 15: age 18, above the 17 of a new install), and "news".
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalLockTest {

    /** The text TwonkyDlnaContentInfo shows in place of a masked title. */
    private static final String MASK = "＊＊＊＊＊＊";

    private FakeRecorder mRecorder;
    private ShadowActivity.IntentForResult mStarted;

    @Before
    public void setUp() throws IOException {
        mRecorder = new FakeRecorder(programme("p1", "late show", "<upnp:rating>15</upnp:rating>"),
                programme("p2", "news", ""));
    }

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
        mRecorder.stop();
    }

    @Test
    public void ratedProgrammeIsMaskedAndPausedUntilThePin() throws Exception {
        HostSupport.tablet(true);
        UserSteps run = UserSteps.completed("1234");
        ContentsNavigator navigator = run.navigator();
        Resources res = navigator.getResources();
        HostSupport.tapRow(navigator, FakeRecorder.NAME);
        HostSupport.row(navigator, MASK);
        String rows = rows(navigator);
        assertTrue(rows, rows.contains(res.getString(R.string.contents_parental_age, 18) + "\n" + MASK));
        assertTrue(rows, rows.contains("news") && !rows.contains("late show"));
        assertEquals(View.GONE, row(navigator, "news").findViewById(R.id.content_rate).getVisibility());

        // A wrong PIN is refused: the player closes without having played.
        ActivityController<Player> player = play(run, MASK);
        UserSteps.enterPin(player.get(), "0000");
        assertTrue(ShadowToast.showedToast(res.getString(R.string.prompt_password_not_correct)));
        assertTrue(player.get().isFinishing());
        assertEquals(PlayerTaskInfo.PlayerState.PAUSED_BY_RATING, task(player).getState());
        assertEquals(0, task(player).getSeekPoint());
        back(run, player);
        assertTrue(rows(navigator).contains(MASK));

        // The right PIN lets it play; back in the list its title shows.
        final ActivityController<Player> again = play(run, MASK);
        UserSteps.enterPin(again.get(), "1234");
        HostSupport.waitFor("the clock", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task(again).getState() == PlayerTaskInfo.PlayerState.PLAYING
                        && task(again).getSeekPoint() >= 1000;
            }
        });
        assertEquals(null, dialog(again));
        assertEquals(View.INVISIBLE, again.get().findViewById(R.id.muteLayer).getVisibility());
        again.get().onBackPressed();
        back(run, again);
        assertTrue(rows(navigator).contains("late show"));
    }

    /**
     * Taps the list row showing the text: the player opens over the list, stops for the rating
     * with the video covered, and asks for the PIN.
     */
    private ActivityController<Player> play(UserSteps run, String row) {
        HostSupport.tapRow(run.navigator(), row);
        mStarted = HostSupport.nextStarted(run.navigator());
        run.mNavigator.pause().stop();
        final ActivityController<Player> player = Robolectric.buildActivity(Player.class,
                mStarted.intent).setup();
        HostSupport.waitFor("the PIN dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task(player) != null
                        && task(player).getState() == PlayerTaskInfo.PlayerState.PAUSED_BY_RATING
                        && dialog(player) != null;
            }
        });
        assertEquals(View.VISIBLE, player.get().findViewById(R.id.muteLayer).getVisibility());
        return player;
    }

    /** The closing player goes away and the list comes back with its result. */
    private void back(UserSteps run, ActivityController<Player> player) {
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        run.returnResult(mStarted, player.get());
        run.mNavigator.restart().resume();
        HostSupport.pump(300);
    }

    private static Object dialog(ActivityController<Player> player) {
        return player.get().getFragmentManager().findFragmentByTag(
                PasswordConfirm.class.getSimpleName());
    }

    private static PlayerTaskInfo task(ActivityController<Player> player) {
        return player.get().getPlayerTaskInfo();
    }

    /** A video item of the recorder: 6 s, with a DLNA profile the app plays. */
    private static String programme(String id, String title, String more) {
        return "<item id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + title + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>" + more
                + "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_HP_HD_AAC;DLNA.ORG_OP=01\""
                + " duration=\"0:00:06.000\" size=\"18044\">http://localhost/" + id + ".mp4</res></item>";
    }

    private static View row(ContentsNavigator navigator, String name) {
        ListView rows = HostSupport.list(navigator).getListView();
        return rows.getChildAt(HostSupport.row(navigator, name) - rows.getFirstVisiblePosition());
    }

    private static String rows(ContentsNavigator navigator) {
        HostSupport.pump(100);
        return HostSupport.screenText(HostSupport.list(navigator).getListView());
    }
}
