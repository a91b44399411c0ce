/*
 * Episode list item listener that passes only the tapped row's position to onEpisodeSelected; the
 * view and row id are not used.
 */
package com.pelvarel.app;

import android.view.View;
import android.widget.AdapterView;

class FeedDetailFragment$7
  implements AdapterView.OnItemClickListener
{
  final FeedDetailFragment mOwner;
  
  FeedDetailFragment$7(FeedDetailFragment fragment)
  {
    mOwner = fragment;
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    FeedDetailFragment.onEpisodeSelected(mOwner, position);
  }
}
