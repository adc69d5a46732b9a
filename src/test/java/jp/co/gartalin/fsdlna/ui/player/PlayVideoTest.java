package jp.co.gartalin.fsdlna.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;

/** Job 5: a clip plays from a row tap, resumes where it stopped and its end returns to the list. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void tappedClipPlaysToItsEndAndReturnsToTheList() {
        PlayerSession s = PlayerSession.openFolder("anime");
        s.play("clip2");
        assertEquals("clip2", s.text(R.id.content_name));
        assertEquals("00:00:04", s.text(R.id.end_time));
        s.await(PlayerState.PLAYING, 2, 4);
        assertEquals(View.INVISIBLE, s.view(android.R.id.progress).getVisibility());
        s.finished();
        assertEquals(Activity.RESULT_OK, shadowOf(s.player()).getResultCode());
        s.row("clip1");
    }

    /** Back on the player before the clip shows returns no result: the list says so and stays. */
    @Test
    public void backBeforeTheClipShowsIsToldOnTheList() {
        PlayerSession s = PlayerSession.openFolder("anime");
        s.tap("clip1");
        ShadowActivity.IntentForResult start = HostSupport.nextStarted(s.navigator);
        Player player = Robolectric.buildActivity(Player.class, start.intent).create().get();
        player.onBackPressed();
        shadowOf(s.navigator).receiveResult(start.intent, shadowOf(player).getResultCode(),
                shadowOf(player).getResultIntent());
        assertTrue(ShadowToast.showedToast(player.getString(R.string.toast_play_start_failed)));
        assertFalse(s.navigator.isFinishing());
    }

    /**
     * clip1 lasts 6 s: a point saved at 2-3 s is resumed (the first second shown is 2 or more), one
     * saved after 4 s starts over (the first second shown is 1).
     */
    @Test
    public void stopSavesTheResumePointAndThePointNearTheEndStartsOver() {
        PlayerSession s = PlayerSession.openFolder("anime");
        s.play("clip1");
        s.await(PlayerState.PLAYING, 2, 3);
        s.back();
        s.play("clip1");
        assertTrue(s.firstSecond() >= 2);
        s.await(PlayerState.PLAYING, 4, 5);
        s.back();
        s.play("clip1");
        assertEquals(1, s.firstSecond());
        s.back();
    }
}
