package jp.co.gartalin.fsdlna.logic.twonky;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.common.BasicObservableList;

/**
 * The rules of the service's lists that the browse rests on: every observer hears that a list is
 * gone, and a folder list closes its server context only after its last load.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
    }

    /** An observer may leave the list while it hears of its end; the others still hear it. */
    @Test
    public void everyObserverHearsTheEndEvenWhenOneLeaves() {
        final BasicObservableList<String> list = new BasicObservableList<String>(null) {
        };
        final List<String> told = new ArrayList<String>();
        for (final String name : Arrays.asList("a", "b", "c")) {
            list.addObserver(new Observer<String>() {
                @Override
                public void listDestroyed(List<String> elements) {
                    told.add(name);
                    list.removeObserver(this);
                }
            });
        }
        list.listDestroyed();
        assertEquals(3, told.size());
    }

    /**
     * A reload comes in while the list is being shown, so two loads run in a row, and the list is
     * closed between them: the close waits for the second, and the service goes on loading.
     */
    @Test
    public void closingTheListWaitsForItsLastLoad() throws Exception {
        HostSupport.tablet(true);
        final TwonkyDlnaService service = (TwonkyDlnaService) DlnaService.INSTANCE;
        service.openService(RuntimeEnvironment.getApplication());
        int entries = HostSupport.open(DidlRulesTest.server("TestRecorder")).size();
        final TwonkyContentList list = (TwonkyContentList) service.getContentList();
        Observer<DlnaObjectInfo> shown = new Observer<DlnaObjectInfo>();

        CountDownLatch[] first = hold(service);
        final CountDownLatch[][] second = new CountDownLatch[1][];
        service.getPostable().post(new Runnable() {
            @Override
            public void run() {
                // Held after the first load, before the second.
                second[0] = hold(service);
                list.reload();
            }
        });
        list.addObserver(shown);
        first[1].countDown();
        HostSupport.waitFor("the first load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second[0] != null && second[0][0].getCount() == 0;
            }
        });
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                second[0][1].countDown();
            }
        }.start();
        list.removeObserver(shown);

        assertEquals(entries, HostSupport.open(HostSupport.server("TestRecorder")).size());
    }

    /** Holds the service's worker at this point of its queue: [0] opens there, [1] lets it go on. */
    private static CountDownLatch[] hold(TwonkyDlnaService service) {
        final CountDownLatch[] latches = { new CountDownLatch(1), new CountDownLatch(1) };
        service.getPostable().post(new Runnable() {
            @Override
            public void run() {
                latches[0].countDown();
                try {
                    latches[1].await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        return latches;
    }

    private static class Observer<E> implements ListObserver<E> {
        @Override
        public void listUpdated(List<E> elements, int from) {
        }

        @Override
        public void listDestroyed(List<E> elements) {
        }
    }
}
