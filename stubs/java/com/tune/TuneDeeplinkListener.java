// Stand-in for the Tune SDK's deferred deep link callback (com.tune.TuneDeeplinkListener).
package com.tune;

public interface TuneDeeplinkListener {
    void didReceiveDeeplink(String deeplink);
    void didFailDeeplink(String error);
}
