package jp.co.gartalin.fsdlna.logic.twonky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaItemMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaRatingException;

/**
 * The rules of the parental lock (job 7): the age a programme's upnp:rating stands for, which
 * programmes the lock masks, and what the lock refuses until the PIN opens it. A new install: the
 * lock on, the age 17, the PIN 0000.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalRatingTest {

    private static final String SERVER = "uuid:rated-recorder";
    private final DlnaService mService = DlnaService.INSTANCE;

    @Before
    public void setUp() throws Exception {
        HostSupport.tablet(true);
        mService.openService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        mService.closeService();
    }

    /** upnp:rating 1..17 is the age 4..20 (rating + 3); other values stay, missing or bad ones are 0. */
    @Test
    public void ratingIsAnAge() {
        assertEquals(4, programme("1").getContentRating());
        assertEquals(20, programme("17").getContentRating());
        assertEquals(18, programme("18").getContentRating());
        assertEquals(0, programme("0").getContentRating());
        assertEquals(0, programme(null).getContentRating());
        assertEquals(0, programme("R15").getContentRating());
    }

    /** Locked, a programme above the age (or above an external player's age) is masked. */
    @Test
    public void lockMasksProgrammesAboveTheAge() throws Exception {
        assertTrue(mService.getRating().isLocked());
        TwonkyDlnaContentInfo age18 = programme("15");
        assertFalse(age18.isRatingPassed());
        assertEquals("＊＊＊＊＊＊", age18.getDisplayName());
        assertTrue(programme("14").isRatingPassed());

        mService.unlockRating("0000");
        mService.setRatingAge(4);
        mService.lockRating();
        assertTrue(programme("1").isRatingPassed());
        assertFalse(programme("2").isRatingPassed());
        age18.setIntentRating(18);
        assertTrue(age18.isRatingPassed());
        assertEquals("programme", age18.getDisplayName());

        mService.unlockRating("0000");
        assertTrue(programme("17").isRatingPassed());
        mService.setRatingEnable(false);
        mService.lockRating();
        assertTrue(programme("17").isRatingPassed());
    }

    /** While locked no setting changes; a wrong PIN keeps the lock, the right one opens it. */
    @Test
    public void lockedSettingsNeedThePin() throws Exception {
        refused("change the PIN", new Change() {
            @Override
            public void run() throws Exception {
                mService.changePinCode("1111");
            }
        });
        refused("turn the lock off", new Change() {
            @Override
            public void run() throws Exception {
                mService.setRatingEnable(false);
            }
        });
        refused("a wrong PIN", new Change() {
            @Override
            public void run() throws Exception {
                mService.unlockRating("1111");
            }
        });
        refused("set the age", new Change() {
            @Override
            public void run() throws Exception {
                mService.setRatingAge(12);
            }
        });

        mService.unlockRating("0000");
        mService.setRatingAge(12);
        mService.lockRating();
        refused("set the age again", new Change() {
            @Override
            public void run() throws Exception {
                mService.setRatingAge(13);
            }
        });
        assertEquals(12, mService.getRatingAge());
        assertTrue(mService.isRatingEnable());
    }

    private interface Change {
        void run() throws Exception;
    }

    private static void refused(String what, Change change) throws Exception {
        try {
            change.run();
        } catch (DlnaRatingException expected) {
            return;
        }
        throw new AssertionError(what + " was allowed while locked");
    }

    /** A programme as the recorder lists it, with the given upnp:rating (null: none). */
    private static TwonkyDlnaContentInfo programme(String rating) {
        MediaItemMetadata md = new MediaItemMetadata(new Bookmark(SERVER, "64$0$0"));
        md.put("Title", "programme");
        if (rating != null) {
            md.put("upnp:rating", rating);
        }
        return new TwonkyDlnaContentInfo(new TwonkyDlnaServerInfo(Bookmark.toBookmark(SERVER)), null, md);
    }
}
