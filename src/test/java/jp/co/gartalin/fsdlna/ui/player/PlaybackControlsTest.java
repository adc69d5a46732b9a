package jp.co.gartalin.fsdlna.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;

/**
 * Job 6: on a playing clip (clip1, 6 s) the user taps the video to hide and show the panel and the
 * programme info, and taps play/pause, to the start, the seek bar, back 10 s and forward 15 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void panelAndControlsActOnThePlayback() throws Exception {
        PlayerSession s = PlayerSession.openFolder("anime");
        Player player = s.play("clip1");
        FragmentManager fm = player.getFragmentManager();

        // Tapping the video hides the panel, the action bar and both fragments; a second tap shows
        // them again.
        for (int tap = 1; tap <= 2; tap++) {
            boolean shown = tap == 2;
            s.view(R.id.video).performClick();
            HostSupport.pump(50);
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, s.view(R.id.panel).getVisibility());
            assertEquals(shown, player.getActionBar().isShowing());
            assertEquals(!shown, fm.findFragmentById(R.id.info).isHidden());
            assertEquals(!shown, fm.findFragmentById(R.id.controllerArea).isHidden());
        }
        assertEquals("clip1", s.text(R.id.content_name));
        assertEquals("  clip1", player.getActionBar().getTitle().toString());
        assertEquals("00:00:06", s.text(R.id.end_time));

        // Pause holds the position; to the start while paused shows 0 and the next play starts
        // there.
        s.await(PlayerState.PLAYING, 2, 6);
        s.click(R.id.play);
        s.waitState(PlayerState.PAUSED);
        s.click(R.id.cue);
        s.await(PlayerState.PAUSED, 0, 0);
        assertTrue(s.view(R.id.play).isSelected());
        HostSupport.pump(1100);
        assertEquals(0, s.seekBar().getProgress());
        s.click(R.id.play);
        assertEquals(1, s.firstSecond());
        assertFalse(s.view(R.id.play).isSelected());

        // The seek bar moves the position; back 10 s stops at the start; forward 15 s stops at the
        // end, where the clip ends and the player returns to the list.
        s.drag(4, 0);
        s.await(PlayerState.PLAYING, 4, 5);
        s.click(R.id.rewind);
        s.await(PlayerState.PLAYING, 0, 0);
        // Held while the position goes on, the bar is let go at 4 s; the renderer pauses on the
        // seek, as some do, and play resumes.
        s.drag(4, 1500);
        DlnaService.INSTANCE.pause();
        s.await(PlayerState.PLAYING, 4, 5);
        s.click(R.id.fastforward);
        s.finished();
        s.row("clip2");
    }
}
