package jp.co.gartalin.fsdlna.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.logic.twonky.TwonkyDlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.twonky.TwonkyDlnaServerInfo;
import jp.co.gartalin.fsdlna.ui.player.PlayerSession;

/**
 * Job 12: the renderer and player calls of DlnaService made while a clip plays (clip1, 6 s): the
 * local renderer, the renderer list, volume, mute, stop and the headset taken out.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererCallsTest {

    private final DlnaService mService = DlnaService.INSTANCE;

    @After
    public void tearDown() throws Exception {
        mService.closeService();
    }

    @Test
    public void callsActOnThePlayingRenderer() throws Exception {
        PlayerSession s = PlayerSession.openFolder("anime");
        Set<RendererContext> before = openContexts();
        s.play("clip1");
        Set<RendererContext> playing = openContexts();
        playing.removeAll(before);
        assertFalse(playing.isEmpty());

        DlnaRendererInfo local = mService.getLocalRenderer();
        assertTrue(local.isLocalDevice() && local.isInternalDevice() && local.isOnline());
        assertEquals(s.player().getString(R.string.dao_local_renderer), local.getFriendlyName());
        assertTrue(mService.getRendererList().contains(local));
        mService.setCurrentRenderer(local);
        assertSame(local, mService.getCurrentRenderer());

        mService.setVolume(7);
        mService.setMute(true);
        assertEquals(7, mService.getVolume());
        assertTrue(mService.isMute());
        HostSupport.waitFor("the renderer's volume and mute on the task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlayerTaskInfo task = PlayerSession.task();
                return task.getVolume() == 7 && task.isMute();
            }
        });
        mService.setMute(false);

        // The headset taken out pauses; play goes on; stop ends the clip and the player.
        mService.setPlugged(false);
        s.waitState(PlayerState.PAUSED);
        mService.play();
        s.waitState(PlayerState.PLAYING);
        mService.stop();
        s.finished();
        s.row("clip2");
        // The end of the playback closes the renderer context it opened.
        playing.retainAll(openContexts());
        assertTrue(playing.isEmpty());
    }

    /** The renderer contexts the SDK has open now. */
    private static Set<RendererContext> openContexts() {
        Set<RendererContext> open = ReflectionHelpers.getStaticField(RendererContext.class, "sContexts");
        synchronized (ReflectionHelpers.getStaticField(RendererContext.class, "REGISTRY")) {
            return new HashSet<RendererContext>(open);
        }
    }

    /** A live stream (no duration, no seek) is stopped, not paused, when the headset comes out. */
    @Test
    public void headsetOutStopsALiveStream() throws Exception {
        PlayerSession s = PlayerSession.openFolder("anime");
        s.row("clip1");
        TwonkyDlnaContentInfo clip = null;
        for (DlnaInfo item : mService.getContentList()) {
            if ("clip1".equals(item.getDisplayName())) {
                clip = (TwonkyDlnaContentInfo) item;
            }
        }
        // The recorder serves no live stream: a stream item made of clip1's object and URL, without
        // duration or seek flags, as a live channel comes.
        MediaItemMetadata md = new MediaItemMetadata(clip.getBookmark());
        md.put("Title", "live");
        md.put(Metadata.OBJECT_TYPE, "Video");
        MediaResource live = new MediaResource(md);
        live.put("Resource@URL", clip.getPlayResource().getUrl());
        live.put("Resource@ProtocolInfo",
                "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_HP_HD_AAC;DLNA.ORG_OP=00");
        live.put("Resource@MIMEType", "video/mp4");
        live.put("Resource@MediaType", "Video");
        md.addResource("res0", live);
        TwonkyDlnaContentInfo stream = new TwonkyDlnaContentInfo(
                (TwonkyDlnaServerInfo) mService.getCurrentServer(), null, md);
        assertTrue(stream.isRealTimeStreaming());

        s.play(stream);
        long playing = System.currentTimeMillis();
        assertNull(s.view(R.id.seek));
        mService.setPlugged(false);
        assertTrue(PlayerSession.task().isHeadSetRemovedFlag());
        // Ended by the stop, long before the renderer's clip (6 s) could end by itself.
        assertTrue(s.finished() - playing < 6000);
    }
}
