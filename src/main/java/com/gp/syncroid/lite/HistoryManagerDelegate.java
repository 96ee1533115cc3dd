/*
 * Receives main-thread callbacks when a history rebuild begins and ends.
 */
package com.gp.syncroid.lite;

interface HistoryManagerDelegate {
  public void onHistoryCreationStarted();

  public void onHistoryCreationEnded();
}
