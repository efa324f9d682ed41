/*
 * Checks the static wrappers the engine calls to set up the Zendesk support SDK, set user
 * identities and open the help center. The first test depends on its order: initialize and
 * initializeWithZendesk come before the locale, identity and push calls, and the ZDKNotif log tag
 * records each push registration attempt. The second collects settings on one
 * AndroidZDKSupportActivityWrapper and reads the configs it hands to HelpCenterActivity through
 * the started intent.
 */
package com.drarovex.ZendeskSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drarovex.activity.VerdeActivity;
import com.zendesk.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import zendesk.commonui.UiConfig;
import zendesk.core.AnonymousIdentity;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.CustomField;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

@RunWith(RobolectricTestRunner.class)
public class ZendeskWrappersTest {
    @Test
    public void zendeskIsSetUpWithIdentitiesLocaleAndPush() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidZendeskConfigInstanceWrapper.initialize(app, "https://dragons.zendesk.com", "app1", "client1");
        AndroidZendeskConfigInstanceWrapper.initializeWithZendesk();
        assertEquals(Arrays.asList("https://dragons.zendesk.com", "app1", "client1"), Arrays.asList(
                Zendesk.INSTANCE.getZendeskUrl(), Zendesk.INSTANCE.getApplicationId(), Zendesk.INSTANCE.getOauthClientId()));
        // Setting up with Zendesk also turns on the SDK logger.
        assertTrue(Support.INSTANCE.isInitialized() && Logger.isLoggable());
        AndroidZendeskConfigInstanceWrapper.setDeviceLocale(Locale.FRENCH);
        assertEquals(Locale.FRENCH, Support.INSTANCE.getHelpCenterLocaleOverride());

        // With no identity set, the next push registration fails and logs the no-identity message
        // under ZDKNotif.
        Zendesk.INSTANCE.setIdentity(null);
        AndroidZendeskConfigInstanceWrapper.enablePushWithDeviceID("dev0");
        AndroidZDKAnonymousIdentity.setAnonymousIdentityWithNameAndEmail("Rex", "rex@example.com");
        AnonymousIdentity anonymous = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
        assertEquals(Arrays.asList("Rex", "rex@example.com"), Arrays.asList(anonymous.getName(), anonymous.getEmail()));
        // A JWT identity replaces the anonymous one, and with it set the second push registration
        // succeeds.
        AndroidZDKJwtIdentity.setJwtIdentityWithUserId("u1");
        AndroidZendeskConfigInstanceWrapper.enablePushWithDeviceID("dev1");
        assertEquals("u1", ((JwtIdentity) Zendesk.INSTANCE.getIdentity()).getJwtUserIdentifier());
        // Both attempts are logged in order: the failure for dev0, then the success naming dev1.
        assertEquals(Arrays.asList("Couldn't register zendesk notification, Error: No identity is set",
                "Successfully registered device: dev1"),
                ShadowLog.getLogsForTag("ZDKNotif").stream().map(item -> item.msg).toList());
    }

    /**
     * Reads the help-center intent the game activity started and returns the config list carried
     * as a serializable extra; the cast is unchecked and getSerializableExtra(String) is
     * deprecated, hence the suppression.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private static List<UiConfig> shownConfigs(VerdeActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), started.getComponent().getClassName());
        return (List<UiConfig>) started.getSerializableExtra(HelpCenterActivity.EXTRA_CONFIGS);
    }

    @Test
    public void supportScreenShowsTheCollectedConfigsOnce() {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        AndroidZDKSupportActivityWrapper support = new AndroidZDKSupportActivityWrapper();
        // Category ids that are not numbers are dropped, so 12, news, 34 yields 12 and 34.
        support.withArticlesForCategoryIds(Arrays.asList("12", "news", "34"));
        // A section list holding only a non-numeric id yields an empty section list.
        support.withArticlesForSectionIds(List.of("faq"));
        support.showContactUsButton(false);
        support.withSubject("Lost gems");
        support.withTags(List.of("android"));
        support.withCustomFields(List.of(new CustomField(5L, "9.80.1")));
        support.show(activity);
        List<UiConfig> configs = shownConfigs(activity);
        // Six settings give six configs, and the first four come back in the order the settings
        // were made.
        assertEquals(6, configs.size());
        assertEquals(List.of(12L, 34L), ((HelpCenterActivity.Config) configs.get(0)).getCategoryIds());
        assertEquals(List.of(), ((HelpCenterActivity.Config) configs.get(1)).getSectionIds());
        assertEquals(false, ((HelpCenterActivity.Config) configs.get(2)).isContactUsButtonVisible());
        assertEquals("Lost gems", ((RequestActivity.Config) configs.get(3)).getRequestSubject());
        // A second show passes an empty list, so the first show used up the collected configs.
        support.show(activity);
        assertEquals(List.of(), shownConfigs(activity));
    }
}
