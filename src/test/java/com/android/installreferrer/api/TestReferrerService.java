package com.android.installreferrer.api;

/** Test code's hand on the referrer stand-in: how the service answers the next connections. */
public final class TestReferrerService {
    private TestReferrerService() {
    }

    /** OK is the stand-in's own answer; set it back after a test. */
    public static void answerSetupWith(int responseCode) {
        InstallReferrerClient.setupAnswer = responseCode;
    }
}
