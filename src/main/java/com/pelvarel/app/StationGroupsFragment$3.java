/*
 * Restores the saved selected position in a StationGroupsFragment grid when run as a Runnable.
 */
package com.pelvarel.app;

class StationGroupsFragment$3
  implements Runnable
{
  final StationGroupsFragment owner;
  
  StationGroupsFragment$3(StationGroupsFragment paramFragment)
  {
    this.owner = paramFragment;
  }
  
  public void run()
  {
    // The selection is skipped if the grid is missing, has no window token or has no adapter, or
    // if the fragment is detached or its host activity is gone or finishing.
    if ((StationGroupsFragment.getGridView(this.owner) == null) || (StationGroupsFragment.getGridView(this.owner).getWindowToken() == null) || (StationGroupsFragment.getGridView(this.owner).getAdapter() == null) || (this.owner.isDetached()) || (StationGroupsFragment.getHostActivity(this.owner) == null) || (StationGroupsFragment.getHostActivity(this.owner).isFinishedOrDestroyed())) {
      return;
    }
    StationGroupsFragment.getGridView(this.owner).setSelection(StationGroupsFragment.getSelectedPosition(this.owner));
  }
}
