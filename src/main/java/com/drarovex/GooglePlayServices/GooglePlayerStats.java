/*
 * Wraps a PlayerStats instance and forwards every PlayerStats, Freezable and Parcelable method to
 * it unchanged, giving a concrete class that GoogleStats hands to native code.
 */
package com.drarovex.GooglePlayServices;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.games.stats.PlayerStats;

public class GooglePlayerStats implements PlayerStats {
  /**
   * Set only by the constructor, with no null check, so a null argument makes every later call
   * throw NullPointerException.
   */
  private PlayerStats wrappedStats; 
  public GooglePlayerStats(PlayerStats playerStats) {
      wrappedStats = playerStats;
  }


  // For PlayerStats

  @Override
  public float getAverageSessionLength() {
    return wrappedStats.getAverageSessionLength();
  }
  @Override
  public float getChurnProbability() {
    return wrappedStats.getChurnProbability();
  }
  @Override
  public int getDaysSinceLastPlayed() {
    return wrappedStats.getDaysSinceLastPlayed();
  }
  @Override
  public float getHighSpenderProbability() {
    return wrappedStats.getHighSpenderProbability();
  }
  @Override
  public int getNumberOfPurchases() {
    return wrappedStats.getNumberOfPurchases();
  }
  @Override
  public int getNumberOfSessions() {
    return wrappedStats.getNumberOfSessions();
  }
  @Override
  public float getSessionPercentile() {
    return wrappedStats.getSessionPercentile();
  }
  @Override
  public float getSpendPercentile() {
    return wrappedStats.getSpendPercentile();
  }
  @Override
  public float getSpendProbability() {
    return wrappedStats.getSpendProbability();
  }
  @Override
  public float getTotalSpendNext28Days() {
    return wrappedStats.getTotalSpendNext28Days();
  }

  // For Freezable
  @Override
  public PlayerStats freeze() {
      // Returns whatever the wrapped object's freeze returns, so the result is not a
      // GooglePlayerStats.
      return wrappedStats.freeze();
  }

  @Override
  public boolean isDataValid() {
      return wrappedStats.isDataValid();
   }


  // For Parcelable
  @Override
  public int describeContents() {
    return wrappedStats.describeContents();
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcels the wrapped object's data; the wrapper adds nothing of its own.
    wrappedStats.writeToParcel(dest, flags);
  }
  @Override
  public Bundle zzcn() {
    // Forwarded like every other interface method.
    return wrappedStats.zzcn();
  }
}
