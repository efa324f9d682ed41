/*
 * Robolectric tests of AdjustApplication. The first starts the activity, sets a start delay and
 * app secret, and launches. It then checks the config Adjust received, that pause and resume reach
 * Adjust, and that deeplinks are forwarded to the engine. The second feeds build-data assets
 * through a throwaway application and checks that only a submission build switches to production.
 */
package com.drarovex.Adjust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.drarovex.activity.VerdeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class AdjustApplicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void adjustStartsWithTheAppsConfigAndFollowsTheActivity() {
        // setup() takes the activity through create, start and resume before appDidLaunch runs.
        ActivityController<VerdeActivity> activity = Robolectric.buildActivity(VerdeActivity.class).setup();
        // The delay and secret are set before appDidLaunch; the asserts below expect the config it
        // hands to Adjust to carry them.
        AdjustApplication.setDelayStart(2.5);
        AdjustApplication.setAppSecret(1, 2, 3, 4, 5);
        AdjustApplication.appDidLaunch();
        AdjustConfig config = Adjust.getConfig();
        assertEquals(List.of("localtoken00", "sandbox", LogLevel.DEBUG, 2.5),
                List.of(config.getAppToken(), config.getEnvironment(), config.getLogLevel(), config.getDelayStart()));
        assertArrayEquals(new long[] {1, 2, 3, 4, 5}, config.getAppSecret());
        assertTrue(Adjust.isResumed());
        // The pause travels VerdeActivity.onPause, Lifecycle.onStateChanged, then the
        // AdjustApplication listener that VerdeApplication registered; the assert checks that
        // Adjust saw it.
        activity.pause();
        assertFalse(Adjust.isResumed());
        activity.resume();
        assertTrue(Adjust.isResumed());

        // Clears calls recorded during start-up so only the deeplink callbacks below are counted.
        Engine.calls.clear();
        assertTrue(config.getOnDeeplinkResponseListener().launchReceivedDeeplink(Uri.parse("dragons://raid?id=3")));
        // A null deeplink still returns true but must not reach the engine: the expected list
        // holds one call only.
        assertTrue(config.getOnDeeplinkResponseListener().launchReceivedDeeplink(null));
        assertEquals(List.of("AdjustApplication.adjustDeeplinkResponseCallback(dragons://raid?id=3)"), Engine.calls);

        AdjustEventWrapper event = new AdjustEventWrapper("evt");
        event.setRevenue(0.99, "EUR");
        assertEquals(List.of(0.99, "EUR"), List.of(event.getRevenue(), event.getCurrency()));
    }

    /** An application whose assets hold android_build_data.json with the given text. */
    private Application withBuildData(String json) throws Exception {
        // The file becomes a zip with one asset entry, and the AssetManager pointed at it serves
        // that file.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/android_build_data.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // Only assets, package manager and package name are overridden; the last two come from the
        // Robolectric application so package lookups still answer.
        return new Application() {
            @Override public AssetManager getAssets() { return assets; }
            @Override public PackageManager getPackageManager() { return app.getPackageManager(); }
            @Override public String getPackageName() { return app.getPackageName(); }
        };
    }

    @Test
    public void onlyASubmissionBuildUsesProduction() throws Exception {
        try {
            // A build file without submission_build should give sandbox with debug logging.
            AdjustApplication.onCreate(withBuildData("{\"build\":1}"));
            assertEquals(List.of("sandbox", LogLevel.DEBUG), List.of(AdjustApplication.config.getEnvironment(),
                    AdjustApplication.config.getLogLevel()));
            AdjustApplication.onCreate(withBuildData("{\"submission_build\":true}"));
            assertEquals(List.of("production", LogLevel.INFO, "localtoken00"), List.of(AdjustApplication.config.getEnvironment(),
                    AdjustApplication.config.getLogLevel(), AdjustApplication.config.getAppToken()));
        } finally {
            // onCreate may leave the static environment field at production, so the finally puts
            // sandbox back for later tests in the same process.
            AdjustApplication.enviroment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }
    }
}
