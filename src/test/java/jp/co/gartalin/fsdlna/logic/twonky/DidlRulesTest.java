package jp.co.gartalin.fsdlna.logic.twonky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.FakeRecorder;
import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;

/**
 * The DIDL-Lite rules the content rows rest on, as the app's content list reads a server's Browse
 * answer: which objects are kept, their dates, durations and sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class DidlRulesTest {

    private static final String PN = "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_HP_HD_AAC;DLNA.ORG_OP=01";

    private FakeRecorder mRecorder;

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    @Test
    public void keptObjectsAndTheirDatesDurationsAndSizes() throws Exception {
        HostSupport.tablet(true);
        mRecorder = new FakeRecorder(
                "<container id=\"c1\" parentID=\"0\" restricted=\"1\"><dc:title>news</dc:title>"
                        + "<upnp:class>object.container.storageFolder</upnp:class></container>",
                item("v1", "zulu", "object.item.videoItem", "2026-12-17T07:42:22Z", res(PN, "0:00:06.000", 18044)),
                item("v2", "local", "object.item.videoItem", "2026-12-17T07:42:22", res(PN, "1:02:03", 2048)),
                // The first resource has no DLNA profile: the duration is the playable one's.
                item("v3", "day", "object.item.videoItem.movie", "2026-12-18",
                        res("http-get:*:video/mpeg:*", "0:10:00", 1) + res(PN, "0:00:04.5", 4096)),
                item("v4", "nodlna", "object.item.videoItem", "someday", res("http-get:*:video/mp4:*", "0:00:06", 100)),
                item("a1", "song", "object.item.audioItem.musicTrack", "2026-12-17",
                        res("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", "0:03:00", 100)),
                item("i1", "photo", "object.item.imageItem.photo", "2026-12-17",
                        res("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM", "0:00:00", 100)),
                item("t1", "note", "object.item.textItem", "2026-12-17", ""),
                item("r1", "rated", "object.item.videoItem", "2026-12-17", res(PN, "0:00:05", 100)
                        + "<upnp:rating>13</upnp:rating>"));
        DlnaService service = DlnaService.INSTANCE;
        service.openService(RuntimeEnvironment.getApplication());
        List<DlnaObjectInfo> list = HostSupport.open(server(FakeRecorder.NAME));

        List<String> names = new ArrayList<String>();
        for (DlnaObjectInfo info : list) {
            names.add(info.getDisplayName());
        }
        // Containers and video items are kept (rated ones too); audio, image and other items are dropped.
        assertEquals(Arrays.asList("news", "zulu", "local", "day", "nodlna", "rated"), names);
        assertTrue(list.get(0).getType().isContainer());

        DlnaContentInfo zulu = (DlnaContentInfo) list.get(1);
        DlnaContentInfo local = (DlnaContentInfo) list.get(2);
        DlnaContentInfo day = (DlnaContentInfo) list.get(3);
        DlnaContentInfo nodlna = (DlnaContentInfo) list.get(4);
        assertTrue(zulu.getType().isVideo());
        // A trailing Z is UTC, the zone of this host; a date alone is midnight; other text is no date.
        assertEquals(new GregorianCalendar(2026, 11, 17, 7, 42, 22).getTime(), zulu.getDate());
        assertEquals(new GregorianCalendar(2026, 11, 17, 7, 42, 22).getTime(), local.getDate());
        assertEquals(new GregorianCalendar(2026, 11, 18).getTime(), day.getDate());
        assertNull(nodlna.getDate());

        assertEquals(6000, zulu.getDuration());
        assertEquals(3723000, local.getDuration());
        assertEquals(4500, day.getDuration());
        assertEquals(18044, zulu.getContentSize());
        assertTrue(zulu.canPlay() && day.canPlay());
        // Without a DLNA profile nothing is playable: the row stays but can't be played, and has no duration.
        assertFalse(nodlna.canPlay());
        assertEquals(0, nodlna.getDuration());

        // An object made from its bookmark alone loads its rating before it is read (13 is the age 16).
        TwonkyDlnaContentInfo rated = (TwonkyDlnaContentInfo) list.get(5);
        assertEquals(16, new TwonkyDlnaContentInfo((TwonkyDlnaServerInfo) rated.getServer(), null,
                rated.getBookmark()).getContentRating());
    }

    private static String item(String id, String title, String upnpClass, String date, String more) {
        return "<item id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + title + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class><dc:date>" + date + "</dc:date>" + more + "</item>";
    }

    private static String res(String protocolInfo, String duration, long size) {
        return "<res protocolInfo=\"" + protocolInfo + "\" duration=\"" + duration + "\" size=\"" + size
                + "\">http://localhost/" + size + ".mp4</res>";
    }

    /** Waits until the service has found the server with the name. */
    static DlnaServerInfo server(final String name) {
        HostSupport.waitFor("server " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HostSupport.server(name) != null;
            }
        });
        return HostSupport.server(name);
    }
}
