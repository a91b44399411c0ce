/*
 * Fragment that shows one WizardCard's items as a grid of selectable tiles through a
 * WizardTileAdapter, or a titled placeholder while loading. The adapter's click listener calls
 * addSelectedId and removeSelectedId, which keep selectedIds and ask a WelcomeToStitcherActivity
 * host to collect card ids again. Grid columns, spacing and title margins are recomputed in
 * updateGridLayout on every view creation and resume, which also publishes the measured width in a
 * static field. Only a real card title survives state saving.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cr;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.utils.UrlUtils;

import java.util.ArrayList;

public class WizardFragment extends Fragment {

	protected ExpandableHeightGridView gridView;
	protected View rootView;
	protected WizardCard card;
	protected RelativeLayout contentLayout;
	protected RelativeLayout footerLayout;

    protected String title;

    protected TextView titleView;
    protected ScrollView scrollView;

    protected WizardTileAdapter adapter;

    /**
     * Ids reported by tile clicks, in click order; getSelectedIds instead rebuilds its answer from
     * the adapter's selected flags.
     */
    protected ArrayList<Long> selectedIds = new ArrayList<Long>();

	/**
	 * Shared by all instances and read through getScreenWidth; it stays 0 until updateGridLayout
	 * runs once.
	 */
	protected static int screenWidth;
	
	/**
	 * Placeholder with the fixed title "Loading", which onSaveInstanceState never saves; unlike
	 * newInstance it is not retained across configuration changes.
	 */
	public static WizardFragment newLoadingInstance(Bundle args) {
		WizardFragment frag = new WizardFragment();  

		frag.setArguments(args);
        frag.title = "Loading";
		frag.setRetainInstance(false);

		return frag;
	}
	
	public static WizardFragment newInstance(WizardCard card) {
		WizardFragment frag = new WizardFragment();

		frag.card = card;
        frag.title = card.getTitle();
		// Retained so card and adapter survive configuration changes; onCreateView then reuses the
		// existing adapter instead of adding the items again.
		frag.setRetainInstance(true);

		return frag;
	}
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	@SuppressLint("NewApi")
	protected void updateGridLayout() {
		int spacing;
		
 		// Get screen width
		DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    if (cr.a().ae()) {
	    	// Tablet gets 3 columns;
	        gridView.setNumColumns(3);
	    } else {
	    	// Phone gets 2 columns;
	        gridView.setNumColumns(2);
	    }
	    
	    screenWidth = metrics.widthPixels;
	    if (cr.a().r()) {
	    	// Adjust width to accomodate normal layout margins
	    	int TILE_ITEM_PADDING_DIMEN = R.dimen.third_dimen_margin;
	        int tilePadding = (int) getResources().getDimension(TILE_ITEM_PADDING_DIMEN);
	    	screenWidth = screenWidth - 2*tilePadding;
        }

        if (cr.a().ae()) {
            spacing = (int) (0.0203125f * screenWidth);
        } else {
            // Example: an unadjusted width of 1080 here gives (int)(0.036111113 × 1080) = 39
            // spacing, so dynamicPadding becomes 19.
            spacing = (int) (0.036111113f * screenWidth);
        }
        gridView.setHorizontalSpacing(spacing);

        int dynamicPadding = (int) (spacing / 2.0);

        gridView.setPadding((int) (dynamicPadding * 2.0f * 0.9f), 0, dynamicPadding * 2, 0);
        gridView.setPadding(0, 0, 0, 0);
        gridView.setHorizontalSpacing(0);
        // Padding and spacing were just reset to 0, so this reads back 0 and the title margins
        // below become dynamicPadding*2 on each side, 38 in the example above.
        spacing = gridView.getHorizontalSpacing();


        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        titleLayoutParams.setMargins(dynamicPadding * 2 + spacing / 2, titleLayoutParams.topMargin, dynamicPadding * 2 + spacing / 2, titleLayoutParams.bottomMargin);
        titleView.setLayoutParams(titleLayoutParams);
	}
	
	public void addSelectedId(long id)  {
		// Duplicates are kept, since this is a plain list.
		selectedIds.add(id);
		Activity activity = getActivity();
		if (activity instanceof WelcomeToStitcherActivity) {
			((WelcomeToStitcherActivity) activity).collectCardIds();
		}
	}

    public void refreshAdapter(boolean allItems) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void removeSelectedId(long id)  {
		// A long argument boxes to Long, so this removes the first equal id by value rather than
		// by index.
		selectedIds.remove(id);
		Activity activity = getActivity();
		if (activity instanceof WelcomeToStitcherActivity) {
			((WelcomeToStitcherActivity) activity).collectCardIds();
		}
	}

    public String getTitle() {
        return title;
    }
    
    public ArrayList<Long> getSelectedIds() {
    	// Returns a fresh list of the ids whose tiles are selected, in adapter order; it is empty
    	// when no adapter exists yet.
    	ArrayList<Long> ret = new ArrayList<Long>();
    	if (adapter != null) {
    		for (WizardTileAdapter.WizardTileItem item : adapter.getItems()) {
                if (item.selected) {
                    ret.add(item.cardId);
                }
    		}
    	}
    	return ret;
    }

    public String getCardType() {
        if (adapter == null) {
            return "";
        }
        return adapter.getCardType();
    }
	
	public int getSelectedCount() {
		return selectedIds.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes by the caller affect this fragment.
	 */
	public ArrayList<Long> getSelectedIdList() {
		return selectedIds;
	}
		
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

        if (bundle != null) {
            String title = bundle.getString("tile_card_title");
            if (title != null) {
                this.title = title;
            }
        }
	}

	@SuppressLint("NewApi") 
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.egv_cards);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_scroll);
        if (scrollView != null) {
            scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
		contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contentLayout);
        footerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_footerLayout);

        this.titleView = (TextView) rootView.findViewById(R.id.tv_cardtitle);

        if (card != null) {
            titleView.setText(UrlUtils.fromHtmlString(card.getSubtitle()));
        }

        // A retained fragment keeps its adapter, so items are only added the first time a view is
        // built.
        if (adapter == null) {
            adapter = new WizardTileAdapter(this, card);
            if (card != null) {
                adapter.addItems(card.getItems());
            }
        }

		gridView.setAdapter(adapter);
		
		if (!gridView.isExpanded()) {
			gridView.setExpanded(true);
		}

        int v;
        if (cr.a().ae()) {
            v = View.GONE;
        } else {
            v = View.VISIBLE;
        }
        titleView.setVisibility(v);

		updateGridLayout();

		return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();

		updateGridLayout();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The placeholder's title is skipped, so onCreate restores only a real card title.
        if (!"Loading".equals(title)) {
            outState.putString("tile_card_title", title);
        }
    }

    @Override
	public void onStart() {
		super.onStart();
	}
}
