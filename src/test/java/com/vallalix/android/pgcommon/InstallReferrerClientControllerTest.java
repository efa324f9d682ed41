/*
 * Robolectric tests of InstallReferrerClientController, driven both through PGDJavaUtility's
 * static calls and through a controller created directly. They check the status sequence and the
 * referrer URL stored in UserPreferences. Engine.calls is a shared static log, and updates()
 * counts its status-notification entries. TestReferrerService's setup answer is a static setting,
 * so it is put back to OK after each test.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.installreferrer.api.TestReferrerService;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerClientControllerTest {
    private Application app;

    @Before
    public void setUp() {
        // Engine.calls is static and shared across tests, so it is emptied here to make the
        // notification counts start at zero.
        Engine.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // The static PGDJavaUtility calls below work on the context set here, so it must be set
        // before fetchInstallReferrer.
        PGDJavaUtility.setContext(app);
    }

    @After
    public void tearDown() {
        // Without this reset, a failing setup answer from
        // failedConnectionsMapToTheirNegativeStatuses would carry into the next test.
        TestReferrerService.answerSetupWith(InstallReferrerResponse.OK);
    }

    private int updates() {
        // Counts only exact matches of the notification entry, so other logged calls do not change
        // the result.
        return Collections.frequency(Engine.calls, "PGDJavaUtility.notifyReferrerStatusUpdate()");
    }

    @Test
    public void fetchConnectsCollectsAndStoresTheReferrerReportingEachStatus() {
        PGDJavaUtility.fetchInstallReferrer();
        assertEquals(InstallReferrerClientController.ReferrerStatus_Connecting, PGDJavaUtility.fetchInstallReferrerStatus());
        // The connection answer is handled only when the main looper runs, which is why the status
        // read before this point is still Connecting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InstallReferrerClientController.ReferrerStatus_Collected, PGDJavaUtility.fetchInstallReferrerStatus());
        assertEquals("unknown", PGDJavaUtility.getReferrerUrl());
        assertEquals(3, updates()); // Connecting, Collecting, Collected

        // With a URL already stored, a fresh controller reaches Collected without the looper being
        // idled. It sends exactly one more notification (3 to 4), and the stored value is what
        // getReferrerUrl returns.
        new UserPreferences(app).setReferrerUrl("utm_source=raid");
        InstallReferrerClientController again = new InstallReferrerClientController(app);
        again.fetchReferrer();
        assertEquals(InstallReferrerClientController.ReferrerStatus_Collected, again.getStatus());
        assertEquals(4, updates());
        assertEquals("utm_source=raid", PGDJavaUtility.getReferrerUrl());
    }

    @Test
    public void failedConnectionsMapToTheirNegativeStatuses() {
        // Each row pairs a setup response from the referrer service with the status the controller
        // must report for it.
        int[][] answers = {
                {InstallReferrerResponse.SERVICE_UNAVAILABLE, InstallReferrerClientController.ReferrerStatus_Unavailable},
                {InstallReferrerResponse.FEATURE_NOT_SUPPORTED, InstallReferrerClientController.ReferrerStatus_NotSupported},
                {InstallReferrerResponse.DEVELOPER_ERROR, InstallReferrerClientController.ReferrerStatus_DeveloperError}};
        for (int[] answer : answers) {
            TestReferrerService.answerSetupWith(answer[0]);
            InstallReferrerClientController controller = new InstallReferrerClientController(app);
            controller.fetchReferrer();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer[1], controller.getStatus());
        }
        // None of the three failed connections writes a referrer URL, so the preference is still
        // null.
        assertNull(new UserPreferences(app).getReferrerUrl());
    }
}
