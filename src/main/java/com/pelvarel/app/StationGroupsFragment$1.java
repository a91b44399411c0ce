/*
 * Receives the local STATION_GROUPS_LOADED broadcast for a StationGroupsFragment and makes it
 * refresh its groups. registerLocalReceiver builds a filter holding just that one action, so other
 * actions fall to the ignored default branch.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class StationGroupsFragment$1
  extends StitcherBroadcastReceiver
{
  final StationGroupsFragment owner;
  
  StationGroupsFragment$1(StationGroupsFragment paramFragment, String paramString)
  {
    super(paramString);
    this.owner = paramFragment;
  }
  
  public void onReceive(String paramString, Intent paramIntent)
  {
    switch (paramString)
    {
    case "STATION_GROUPS_LOADED": 
      this.owner.refreshGroups(true);
      return;
    default: 
      return;
    }
  }
  
  public void registerLocalReceiver()
  {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("STATION_GROUPS_LOADED");
    registerLocalReceiver(localIntentFilter);
  }
}
