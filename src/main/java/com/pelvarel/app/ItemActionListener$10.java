/*
 * Scroll listener for the front-page list. onScroll cancels any running animator and asks for more
 * episodes when the last row comes into view, guarded by the owner's loading, exhaustion and
 * item-count hysteresis state. onScrollStateChanged, once the list comes to rest with its first
 * row partly above the top, picks a row that starts below the top edge and starts its auto-hide;
 * during any scroll it fades out each row's overlay.
 */
package com.pelvarel.app;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.pelvarel.utils.StitcherLogger;

class ItemActionListener$10 implements OnScrollListener {
   final ItemActionListener owner;

   ItemActionListener$10(ItemActionListener owner) {
      this.owner = owner;
   }

   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Any running animator is cancelled and dropped on every scroll callback, whatever else
      // happens.
      if(ItemActionListener.getActiveAnimator(this.owner) != null && ItemActionListener.getActiveAnimator(this.owner).isStarted()) {
         ItemActionListener.getActiveAnimator(this.owner).cancel();
         ItemActionListener.setActiveAnimator(this.owner, null);
      }

      // load more once the end of the list is reached, but only once per total item count
      if(ItemActionListener.isScrollLoadingEnabled(this.owner) && !ItemActionListener.isLoading(this.owner)
            && !ItemActionListener.isListExhausted(this.owner) && firstVisibleItem > 0 && visibleItemCount > 0
            && totalItemCount > 2 && firstVisibleItem + visibleItemCount >= totalItemCount
            && totalItemCount != ItemActionListener.getTotalItemCountHysteresis(this.owner)) {
         // Setting loading and recording the count before the call stops repeat triggers: with 20
         // items, later callbacks at 20 fail the hysteresis check until the count changes.
         ItemActionListener.setLoading(this.owner, true);
         ItemActionListener.setTotalItemCountHysteresis(this.owner, totalItemCount);
         StitcherLogger.d(ItemActionListener.TAG,
               "onScroll(): calling loadFrontPageAdditionalEpisodes() : totalItemCountHysteresis = " + ItemActionListener.getTotalItemCountHysteresis(this.owner));
         ItemActionListener.loadFrontPageAdditionalEpisodes(this.owner);
      }
   }

   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // With no first child the top counts as 0, which skips the idle-time auto-hide below.
      int firstChildTop;
      if(view.getChildAt(0) != null) {
         firstChildTop = view.getChildAt(0).getTop();
      } else {
         firstChildTop = 0;
      }

      // State 0 is the idle state, and a negative top means the first row is partly scrolled off.
      if(view == ItemActionListener.getListView(this.owner) && scrollState == 0 && firstChildTop < 0) {
         int lastIndex = view.getChildCount();
         int listHeight = ItemActionListener.getListView(this.owner).getHeight();
         int index;
         // When the list sits at position 0, child 0 is left out of the search.
         if(view.getFirstVisiblePosition() == 0) {
            index = 1;
         } else {
            index = 0;
         }

         if(view.getLastVisiblePosition() == view.getCount()) {
            --lastIndex;
         }

         View target = null;
         // A child becomes the target when its top is below the list's top edge, unless a target
         // exists and this child reaches the bottom. For a 500 px list with rows at (-40,60),
         // (60,300) and (300,540), the first is skipped, the second is taken and the third is
         // refused, so the second row wins.
         while(index <= lastIndex) {
            View child = ItemActionListener.getListView(this.owner).getChildAt(index);
            if(child != null) {
               int childTop = child.getTop();
               int childBottom = child.getBottom();
               if(childTop <= 0 || target != null && childBottom >= listHeight) {
                  child = target;
               }
            } else {
               child = target;
            }

            ++index;
            target = child;
         }

         if(target != null) {
            // The row's tag carries its ViewHolder; without one no auto-hide starts.
            FrontPageAdapter.ViewHolder holder = (FrontPageAdapter.ViewHolder)target.getTag();
            if(holder != null) {
               holder.startAutoHide();
            }
         }
      }

      // During any non-idle state each child with a holder fades its overlay, and a null animator
      // from fadeOutOverlay means there is nothing to start.
      if(scrollState != 0) {
         for(int index = 0; index <= view.getChildCount(); ++index) {
            View child = ItemActionListener.getListView(this.owner).getChildAt(index);
            FrontPageAdapter.ViewHolder holder;
            if(child == null) {
               holder = null;
            } else {
               holder = (FrontPageAdapter.ViewHolder)child.getTag();
            }

            if(holder != null) {
               ObjectAnimator animator = holder.fadeOutOverlay();
               if(animator != null) {
                  animator.start();
               }
            }
         }
      }

   }
}
