package com.dorrelor.utility.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExecutorTest {

    @Test
    public void stoppedTasksNeverRunAndFreedIdsAreHandedOutAgain() {
        Executor executor = new Executor(new Handler(Looper.getMainLooper()));
        List<String> ran = new ArrayList<>();

        int a = executor.post(() -> ran.add("a"));
        int b = executor.post(() -> ran.add("b"));
        assertTrue(a != b);
        assertTrue(executor.stop(a));
        // the id of the stopped task is the lowest free one again
        assertEquals(a, executor.post(() -> ran.add("c")));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b", "c"), ran);
        // a task frees its id when it runs, so it can no longer be stopped
        assertFalse(executor.stop(b));
        assertEquals(a, executor.post(() -> ran.add("d")));
    }
}
