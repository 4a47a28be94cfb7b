/*
 * Sends a key that cannot match the receiver's and expects the failure toast and an inbox with
 * nothing in it.
 */
package com.dorrelor.transfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferWrongKeyTest {

    @Test
    public void refusesAWrongKey() throws Exception {
        Transfer t = new Transfer();
        // Sends 1234 unless that is the real key, in which case it sends 4321.
        t.send(t.key.equals("1234") ? "4321" : "1234");
        t.host.await(() -> assertEquals("Connection failed\nThe key is wrong.", ShadowToast.getTextOfLatestToast()));
        t.host.pump(1000);
        assertEquals(0, t.inbox.list().length);
    }
}
