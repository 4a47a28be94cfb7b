package com.dorrelor.general.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.ids.ID;

import org.junit.Test;

public class PoolRegistryTest {

    @Test
    public void requestCodesStartAt5000AndAreReusedOnceReturned() {
        String pool = PoolRegistry.Id.REQUEST_CODES;
        PoolRegistry.initialize();
        int first = ID.next(pool, "/storage/A");
        int second = ID.next(pool, "/storage/B");
        assertEquals(5000, first);
        assertEquals(5001, second);

        // initializing again keeps the codes already taken
        PoolRegistry.initialize();
        assertTrue(ID.has(pool, first));

        // an unused code goes back (PermissionFetcher) and is the next one handed out
        ID.remove(pool, first);
        assertEquals(first, ID.next(pool, "/storage/C"));
        // a result takes the path of its code and frees the code (GlobalActivity)
        assertEquals("/storage/B", ID.removeAndInvoke(pool, second));
        assertFalse(ID.has(pool, second));
    }
}
