/*
 * Reports whether a Games client is signed in: a null client, a null current account name or a
 * SecurityException all yield false, and otherwise the client's connection state decides.
 */
package com.drarovex.GooglePlayServices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class AuthenticationChecker {
  public static boolean isLoggedIn(GoogleApiClient client) {
    if (client == null) {
      return false;
    }
  
    try {
      String currentAccountName = Games.getCurrentAccountName(client);
      if (currentAccountName == null) {
        return false;
      }
    }
    catch (SecurityException e) {
      return false;
    }

    return client.isConnected();
  }
}
