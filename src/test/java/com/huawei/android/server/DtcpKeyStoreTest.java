/*
 * Checks the DTCP activation data kept under one key in the key store. When the service opens, a
 * 399-byte value leaves no copy in the app's private files, while a 400-byte value does. After the
 * DTCP library reports activation, the data is written to a freshly registered store. The files
 * tree is searched recursively for a byte-for-byte copy.
 */
package com.huawei.android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pv.dtcputil.DTCPUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.controller.DlnaService;

/** Job 13: the DTCP activation data kept in the tablet's key store, restored on open, saved on activation. */
@RunWith(RobolectricTestRunner.class)
public class DtcpKeyStoreTest {

    /** The key the app keeps the activation data under. */
    private static final String KEY = "DTCP-IP";

    @After
    public void tearDown() throws Exception {
        // DlnaService is one shared instance, so leaving it open would carry this test's state
        // into the next test.
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void activationDataRoundTripsThroughTheKeyStore() throws Exception {
        HostSupport.tablet(true);
        KeyStoreServiceStandIn store = HostSupport.registerKeyStore();

        byte[] tooShort = data(399);
        store.key_put(KEY, tooShort);
        open();
        assertFalse("under 400 bytes is refused", holds(tooShort));

        final byte[] activation = data(400);
        store.key_put(KEY, activation);
        // Closing first makes the next openService read the key store again, which now holds the
        // 400 bytes.
        DlnaService.INSTANCE.closeService();
        DlnaService.INSTANCE.openService(RuntimeEnvironment.getApplication());
        assertTrue(holds(activation));

        // A new empty store replaces the earlier one, so finding the bytes in it shows they were
        // written after the activation callback and not left by key_put.
        final KeyStoreServiceStandIn empty = HostSupport.registerKeyStore();
        DTCPUtility.statusCallback(DTCPUtility.State.ACTIVATION_ACTIVATED.getValue(), 0);
        HostSupport.waitFor("the activation data in the key store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(activation, empty.key_get(KEY));
            }
        });
        assertArrayEquals(activation, empty.key_get(KEY));
    }

    /** Starts the app from the launcher and waits until its service is open. */
    private static void open() {
        final Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        HostSupport.waitForRows(navigator);
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The length is mixed in so that the 399-byte and 400-byte arrays differ from index 0:
            // (byte) 399 is -113 and (byte) 400 is -112.
            data[i] = (byte) (i * 7 + length);
        }
        return data;
    }

    /** @return whether a file in the app's private files holds exactly these bytes */
    private static boolean holds(byte[] data) throws IOException {
        return holds(RuntimeEnvironment.getApplication().getFilesDir(), data);
    }

    private static boolean holds(File dir, byte[] data) throws IOException {
        File[] files = dir.listFiles();
        // A null listing (a missing or unreadable directory) counts as empty; comparing lengths
        // first means only files of the right size are read.
        for (File f : files != null ? files : new File[0]) {
            if (f.isDirectory() ? holds(f, data)
                    : f.length() == data.length && Arrays.equals(data, Files.readAllBytes(f.toPath()))) {
                return true;
            }
        }
        return false;
    }
}
