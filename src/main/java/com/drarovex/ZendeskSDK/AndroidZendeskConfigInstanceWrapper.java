/*
 * Static helpers that set up the Zendesk core and Support singletons, set the user identity and
 * help-center locale, and register the device for push notifications. initializeWithZendesk passes
 * the Zendesk singleton to Support, so Support receives whatever state initialize gave that
 * singleton.
 */
package com.drarovex.ZendeskSDK;

import android.content.Context;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Locale;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class AndroidZendeskConfigInstanceWrapper {

    public static void initialize(Context context, String url, String appId, String clientId) {
        Zendesk.INSTANCE.init(context, url, appId, clientId);
    }

    public static void initializeWithZendesk() {
        Support.INSTANCE.init(Zendesk.INSTANCE);
        // Also enables SDK logging, which the push-registration callbacks below rely on for
        // output.
        Logger.setLoggable(true);
    }

    public static void setJwtIdentityWithUserId(String userId) {
        // The user id is passed as the JWT identity token.
        JwtIdentity jwtIdentity = new JwtIdentity(userId);
        Zendesk.INSTANCE.setIdentity(jwtIdentity);
    }

    public static void setDeviceLocale(Locale locale) {
        // Overrides the locale used for help-center content instead of the device default.
        Support.INSTANCE.setHelpCenterLocaleOverride(locale);
    }

    public static void enablePushWithDeviceID(String deviceId) {
        // Registration runs asynchronously and this method returns before it finishes; success and
        // failure are only logged under the ZDKNotif tag, and callers get no result.
        Zendesk.INSTANCE.provider()
                .pushRegistrationProvider()
                .registerWithDeviceIdentifier(deviceId, new ZendeskCallback<String>() {
                    @Override
                    public void onSuccess(String identifier) {
                        Logger.d("ZDKNotif", "Successfully registered device: %s", identifier);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        Logger.e("ZDKNotif", "Couldn't register zendesk notification, Error: %s",
                                errorResponse.getReason());
                    }
                });
    }
}
