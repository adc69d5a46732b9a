package jp.co.gartalin.fsdlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.huawei.fsdmp.player.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.logic.PlayerTaskObserver;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirm;
import jp.co.gartalin.fsdlna.ui.player.Player;
import jp.co.gartalin.fsdlna.ui.player.PlayerSession;

/**
 * Job 10: another app asks for playback with the extras serverUDN, didl, index, seek_to_time,
 * parental and Quality_mode, through Initializer's ACTION_PLAY or the exported VideoPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPlayTest {

    /** The minidlna server's UDN (stubs/minidlna/minidlna.conf). */
    private static final String MINIDLNA_UDN = "uuid:4d696e69-444c-164e-9d41-000000000001";
    /** Where the request asks playback to start (clip2 is 4 s long). */
    private static final long SEEK_MS = 1500;

    private FakeRecorder mRecorder;
    private final Watch mWatch = new Watch();

    /** What the play task went through: PLAYING, and the first position it reported. */
    private static class Watch implements PlayerTaskObserver {
        volatile PlayerTaskInfo mTask;
        volatile boolean mPlaying;
        volatile long mFirstPosition;

        @Override
        public void stateChanged(PlayerTaskInfo task, PlayerState state) {
            mTask = task;
            mPlaying |= state == PlayerState.PLAYING;
        }

        @Override
        public synchronized void progressChanged(DlnaTaskInfo task, long numerator, long denominator) {
            if (mFirstPosition == 0) {
                mFirstPosition = numerator;
            }
        }

        @Override
        public void taskFinished(DlnaTaskInfo task, Throwable th) {
        }

        @Override
        public void volumeChanged(PlayerTaskInfo task, int currentVolume) {
        }

        @Override
        public void muteChanged(PlayerTaskInfo task, boolean mute) {
        }

        @Override
        public void metadataChanged(PlayerTaskInfo task) {
        }

        @Override
        public void panelChange(boolean completed) {
        }
    }

    /** The terms and the PIN were set on an earlier start. */
    @Before
    public void setUp() throws Exception {
        HostSupport.tablet(true);
        DlnaService service = DlnaService.INSTANCE;
        service.openService(RuntimeEnvironment.getApplication());
        service.completeFirstSetting();
        service.completeEula();
        service.closeService();
    }

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    @Test
    public void actionPlayPlaysTheClipAtIndexFromTheSeekPoint() throws Exception {
        startFromInitializer(request(MINIDLNA_UDN, minidlnaControlUrl(), "64$0", "64$0$1", 17));
        playedFromTheSeekPoint("clip2");
    }

    @Test
    public void videoPlayerStartedDirectlyPlaysToo() throws Exception {
        Intent request = request(MINIDLNA_UDN, minidlnaControlUrl(), "64$0", "64$0$1", 17);
        request.setAction(null);
        // Created first (the app opens the service), watched, then started (the player resolves the request).
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, request).create();
        watchThePlayTask();
        player.start().postCreate(null).resume().visible();
        playedFromTheSeekPoint("clip2");
    }

    @Test
    public void aParentalAgeBelowTheRatingStopsAtThePin() throws Exception {
        // The item is rated 13 (age 16): the app's own age setting (17) would let it play, the request's 12 does not.
        mRecorder = new FakeRecorder("<item id=\"r1\" parentID=\"0\" restricted=\"1\"><dc:title>rated</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class><upnp:rating>13</upnp:rating>"
                + "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_HP_HD_AAC;DLNA.ORG_OP=01\""
                + " duration=\"0:00:06\" size=\"100\">http://localhost/r1.mp4</res></item>");
        final Player player = startFromInitializer(request(FakeRecorder.UDN, mRecorder.controlUrl(), "0", "r1", 12));
        waitFor("the PIN", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlayerTaskInfo task = PlayerSession.task();
                return task != null && task.getState() == PlayerState.PAUSED_BY_RATING
                        && player.getFragmentManager().findFragmentByTag(
                                PasswordConfirm.class.getSimpleName()) instanceof PasswordConfirm;
            }
        });
        // The item comes from the server with its rating; the request's age masks its name too.
        assertEquals(16, PlayerSession.task().getTargetContent().getContentRating());
        assertEquals("＊＊＊＊＊＊", PlayerSession.task().getTargetContent().getDisplayName());
    }

    @Test
    public void aRequestWithoutServerOrDidlEndsWithoutPlaying() throws Exception {
        String control = minidlnaControlUrl();
        Intent noServer = request(MINIDLNA_UDN, control, "64$0", "64$0$1", 17);
        noServer.removeExtra("serverUDN");
        Intent noDidl = request(MINIDLNA_UDN, control, "64$0", "64$0$1", 17);
        noDidl.removeExtra("didl");
        for (Intent request : new Intent[] { noServer, noDidl }) {
            Initializer initializer = HostSupport.launch(Initializer.class, request);
            ShadowActivity.IntentForResult started = HostSupport.nextStarted(initializer);
            Player player = HostSupport.launch(Player.class, started.intent);
            // The player retries the request once a second, then gives up.
            for (int i = 0; i < 100 && !player.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
                HostSupport.pump(20);
            }
            assertTrue(player.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
            assertNull(PlayerSession.task());
            shadowOf(initializer).receiveResult(started.intent, Activity.RESULT_CANCELED,
                    shadowOf(player).getResultIntent());
            assertTrue(initializer.isFinishing());
        }
    }

    /**
     * The extras of a request for the item of the container on the server, with the DIDL-Lite of
     * the container's children as a Browse returns it.
     */
    private static Intent request(String udn, String controlUrl, String container, String item, int age)
            throws Exception {
        String didl = browseChildren(controlUrl, container);
        Intent intent = new Intent("ACTION_PLAY");
        intent.putExtra("serverUDN", udn);
        intent.putExtra("didl", didl);
        intent.putExtra("index", childIndex(didl, item));
        intent.putExtra("seek_to_time", SEEK_MS);
        intent.putExtra("parental", age);
        intent.putExtra("Quality_mode", 0);
        return intent;
    }

    /** Starts Initializer with the request and follows it to the player it opens. */
    private Player startFromInitializer(Intent request) throws InterruptedException {
        Initializer initializer = HostSupport.launch(Initializer.class, request);
        Intent next = HostSupport.nextStarted(initializer).intent;
        assertEquals(Player.class.getName(), next.getComponent().getClassName());
        watchThePlayTask();
        return HostSupport.launch(Player.class, next);
    }

    /** Watches the play task the player is about to start (once the service is open). */
    private void watchThePlayTask() throws InterruptedException {
        while (DlnaService.INSTANCE.getTaskList() == null) {
            Thread.sleep(10); // the service opens on the app's worker thread
        }
        DlnaService.INSTANCE.getTaskList().addObserver(new ListObserver<DlnaTaskInfo>() {
            @Override
            public void listUpdated(List<DlnaTaskInfo> tasks, int from) {
                for (DlnaTaskInfo task : new ArrayList<DlnaTaskInfo>(tasks)) {
                    task.addTaskObserver(mWatch);
                }
            }

            @Override
            public void listDestroyed(List<DlnaTaskInfo> tasks) {
            }
        });
    }

    /** The clip played, and the first position reported was the seek point (from the start: about 1000 ms). */
    private void playedFromTheSeekPoint(String title) throws Exception {
        waitFor("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mWatch.mPlaying && mWatch.mFirstPosition > 0;
            }
        });
        assertEquals(title, mWatch.mTask.getTargetContent().getDisplayName());
        long position = mWatch.mFirstPosition;
        assertTrue("position " + position, position >= SEEK_MS && position < mWatch.mTask.getDuration());
    }

    /**
     * Like HostSupport.waitFor, but the main looper's clock follows real time, so the player's
     * delayed retries (when the server is not found at once) run as on the tablet.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + HostSupport.STEP_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** @return the minidlna server's control URL, next to its device description in the setting */
    private static String minidlnaControlUrl() throws IOException {
        return new URL(new URL(System.getProperty("dlna.devices").split(",")[0]), "/ctl/ContentDir").toString();
    }

    /** @return the DIDL-Lite of the container's children, as a Browse returns it */
    private static String browseChildren(String controlUrl, String objectId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(controlUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + FakeRecorder.CDS + "#Browse\"");
        String body = FakeRecorder.ENVELOPE + "<u:Browse xmlns:u=\"" + FakeRecorder.CDS + "\"><ObjectID>" + objectId
                + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"
                + "</u:Browse></s:Body></s:Envelope>";
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream());
        return answer.getElementsByTagName("Result").item(0).getTextContent();
    }

    /** @return the number of the DIDL-Lite root's child node with that id (text nodes count, as the app counts) */
    private static int childIndex(String didl, String objectId) throws Exception {
        NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(didl.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element && objectId.equals(((Element) n).getAttribute("id"))) {
                return i;
            }
        }
        throw new AssertionError("no " + objectId + " in " + didl);
    }
}
