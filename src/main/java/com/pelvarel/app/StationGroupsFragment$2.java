/*
 * On each global layout pass, records the grid's measured width in the StationGroupsFragment and
 * sets the column width to the x of the cell size. It also makes the vertical spacing match the
 * horizontal spacing.
 */
package com.pelvarel.app;

import android.view.ViewTreeObserver;

class StationGroupsFragment$2
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final StationGroupsFragment owner;
  
  StationGroupsFragment$2(StationGroupsFragment paramFragment)
  {
    this.owner = paramFragment;
  }
  
  public void onGlobalLayout()
  {
    StationGroupsFragment.setGridWidth(this.owner, StationGroupsFragment.getGridView(this.owner).getMeasuredWidth());
    StationGroupsFragment.getGridView(this.owner).setColumnWidth(StationGroupsFragment.getCellSize(this.owner).x);
    int i = StationGroupsFragment.getGridView(this.owner).getHorizontalSpacing();
    // For example, a horizontal spacing of 12 with a vertical of 4 sets the vertical to 12. A
    // horizontal spacing of 0 or less leaves the vertical spacing as it is.
    if ((i != StationGroupsFragment.getGridView(this.owner).getVerticalSpacing()) && (i > 0)) {
      StationGroupsFragment.getGridView(this.owner).setVerticalSpacing(i);
    }
  }
}
