/*
 * Checks start-up of the whole app under Robolectric: the manifest's application object, then
 * VerdeActivity, the lifecycle flags and the engine bridge. The single test walks the order a real
 * launch takes, from the application's creation through activity setup, window focus, a pause and
 * a resume.
 */
package com.drarovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.drarovex.Adjust.AdjustApplication;
import com.drarovex.Lifecycle;
import com.drarovex.app.VerdeApplication;
import com.drarovex.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class VerdeActivityTest {
    @Test
    public void startingTheGameBringsUpApplicationActivityAndEngine() {
        // The manifest's application was created and fanned state 0 out to Adjust and Branch.
        assertSame(RuntimeEnvironment.getApplication(), VerdeApplication.getApplication());
        // Adjust is configured with the application as its context.
        assertSame(RuntimeEnvironment.getApplication(), AdjustApplication.config.getContext());
        assertTrue(ShadowLog.getLogsForTag("BranchSDK").stream().anyMatch(l -> l.msg.contains("onCreate")));

        ActivityController<VerdeActivity> controller = Robolectric.buildActivity(VerdeActivity.class).setup();
        VerdeActivity activity = controller.get();
        assertSame(activity, VerdeActivity.getActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's primary container is the first child of the content view.
        assertSame(activity.primaryContainer(), content.getChildAt(0));
        assertTrue(Lifecycle.isNativeApplicationStarted());
        assertFalse(Lifecycle.isInBackground());

        // The engine library is loaded: a native entry point answers.
        Engine.calls.clear();
        // The deep-link callback returns true and forwards the link to the engine as its first
        // call.
        assertTrue(AdjustApplication.adjustDeeplinkResponseCallback("game://x"));
        assertEquals("AdjustApplication.adjustDeeplinkResponseCallback(game://x)", Engine.calls.get(0));

        // Gaining focus must set every flag in HIDE_SYSTEM_UI_COMBINATION; the mask lets other
        // flags be set as well.
        controller.windowFocusChanged(true);
        assertEquals(Constants.HIDE_SYSTEM_UI_COMBINATION,
                activity.getWindow().getDecorView().getSystemUiVisibility() & Constants.HIDE_SYSTEM_UI_COMBINATION);

        // Pausing and resuming flip Lifecycle's background flag on and off.
        controller.pause();
        assertTrue(Lifecycle.isInBackground());
        controller.resume();
        assertFalse(Lifecycle.isInBackground());
    }
}
