/*
 * Runs a setup-wizard step where the user checks up to three genres from a list loaded off the
 * main thread, or types a search, and then either saves the checked genres or starts the search.
 * Worker threads for loading and saving store their results in fields and post message codes to a
 * main-thread Handler. The Handler builds the list, restores checked rows, counts retries shared
 * by load and save, and shows try-again, quit or no-network dialogs. onViewCreated must store the
 * saved Bundle before onStart starts the first load, because the list-ready step reads it.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.bd;
import android.support.v7.bl;
import android.support.v7.bn;
import android.support.v7.cu;
import android.support.v7.cy;
import android.support.v7.ds;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.pelvarel.api.classes.Tag;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

public class WizardFavoriteFragment extends ListFragment
{

	private static final String LOG_TAG = WizardFavoriteFragment.class.getSimpleName();

	/**
	 * Set in onAttach by casting the activity, so this fragment only works inside
	 * InviteCheckActivity. The Handler drops all messages once it is null.
	 */
	public InviteCheckActivity host;

	/**
	 * Replaced as a whole on each valid list click and added to when checked rows are restored.
	 * Its size decides what the next button does.
	 */
	private List<Tag> selectedGenres = new ArrayList<>();

	public List<Tag> genres;
	cy adapter;

	private View progressView;

	private bl genreLoader;
	private bn selectionSaver;
	private bd.a loadedStatus;
	private bd.a savedStatus;
	/**
	 * Written by the save thread and read on the main thread when MSG_SAVE_DONE arrives. Zero or
	 * less counts as a failed save.
	 */
	private int savedCount;
	
	private final int MSG_LIST_READY = 1,
			MSG_LOAD_DONE = 2,
			MSG_LOAD_FAILED = 3,
			MSG_NOTHING_SELECTED = 4,
			MSG_SAVE_DONE = 5,
			MSG_SAVE_FAILED = 6,
			MSG_LIMIT_REACHED = 7;

	/**
	 * Runs on the thread that creates the fragment, so dialogs, toasts and list changes from
	 * worker threads go through here.
	 */
	private Handler handler = new Handler()
	{

		// Shared by load and save, so failures from both add to one count until a success resets
		// it.
		private int retryCount = 0;

		@Override
		public void handleMessage(Message msg)
		{
			// Results can arrive after the user has left, and the dialogs need a live host, so
			// late messages are dropped.
			if (isDetached() || host == null || host.isClosing())
			{
				return;
			}
			switch (msg.what)
			{
			case MSG_LOAD_FAILED:
				showOkDialog(createCallbackListener(loadCallback));
				break;
			case MSG_LIMIT_REACHED:
				Toast.makeText(host, R.string.wizard_limit_reached, Toast.LENGTH_LONG).show();
				break;
			case MSG_LOAD_DONE:
				// An empty or null list counts as a failed load, and loadedStatus decides whether
				// to retry.
				if (genres == null || genres.size() <= 0)
				{
					handleStep(loadedStatus.a(), loadCallback);
				}
				else
				{
					retryCount = 0;
				}
				break;
			case MSG_LIST_READY:
				try
				{
					// A new adapter is built on every load, so a retry replaces the old list.
					adapter = new cy(host, genres);
					setListAdapter(adapter);

					// getListView throws IllegalStateException if the content view does not exist
					// yet. The catch below logs it, and the progress view stays visible.
					listView = getListView();

					int size = -1;
					if (genres != null)
					{
						size = genres.size();
					}
					// Size stays -1 when genres is null. An empty list leaves the progress view
					// showing; retries come from the load result handling.
					if (size <= 0)
					{
						return;
					}
					else if (savedState != null)
					{
						checkedPositions = savedState.getIntegerArrayList("key_checked_boxes");
						if (checkedPositions != null && checkedPositions.size() > 0)
						{
							for (Integer pos : checkedPositions)
							{
								// Positions at or past the new list's size are skipped, since a
								// reload may return fewer genres.
								if (pos.intValue() < size)
								{
									listView.setItemChecked(pos, true);
									Tag g = (Tag)listView.getItemAtPosition(pos);
									if (selectedGenres == null)
									{
										selectedGenres = new ArrayList<Tag>();
									}
									// Prevents duplicates if this step runs again with the same
									// Bundle after another load.
									if (!selectedGenres.contains(g))
									{
										selectedGenres.add(g);
									}
								}
							}
							listView.invalidateViews();
						}
					}
					hideProgress();
				}
				catch (NullPointerException e)
				{
					StitcherLogger.e(LOG_TAG, "Caught NPE in FavWizardFragment", e);
				}
				catch (IllegalStateException e)
				{
					StitcherLogger.e(LOG_TAG, "Caught ISE in FavWizardFragment", e);
				}
				break;
			case MSG_SAVE_FAILED:
				showOkDialog(createCallbackListener(saveCallback));
				break;
			case MSG_SAVE_DONE:
				hideProgress();
				// openNextScreen is reached only when the save reports at least one stored item.
				// Otherwise the status code goes through handleStep.
				if (savedCount > 0)
				{
					retryCount = 0;
					openNextScreen();
				}
				else
				{
					handleStep(savedStatus.a(), saveCallback);
				}
				break;
			case MSG_NOTHING_SELECTED:
				showNeutralDialog(R.string.wizard_nothing_selected_message, R.string.wizard_nothing_selected_title, null);
				break;
			}
		}

		// Code 0 resets the count. Any other code reruns the callback at once for the first five
		// failures in a row, then only through dialogs. For example, a sixth straight failure
		// skips the automatic rerun. Code 1 shows a dialog whose OK finishes the host. Codes 3 and
		// 5 show the try-again/quit dialog. Other codes show no dialog.
		private void handleStep(int errorCode, WizardFavoriteFragment.Callback callback)
		{
			if (errorCode == 0)
			{
				retryCount = 0;
				return;
			}

			retryCount++;
			if (retryCount <= 5) {

				callback.run2();

			}
			DialogInterface.OnClickListener cl = createCallbackListener(callback);
			switch (errorCode)
			{
			case 1:
				showNeutralDialog(R.string.error_no_network_message, R.string.error_no_network_title, finishOnClick);
				break;
			case 3:
			case 5:
				showOkDialog(cl);
				break;
			}
		}
	};

	/**
	 * Used by "try again" buttons, so a retry shows progress and starts a new worker thread, just
	 * like the first attempt.
	 */
	protected DialogInterface.OnClickListener createCallbackListener(final Callback callback)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				callback.run2();
			}
		};
	}

	protected interface Callback
	{
		void run2();
	}

	/**
	 * Also run from onStart when no adapter exists yet.
	 */
	protected Callback loadCallback = new Callback()
	{

		@Override
		public void run2()
		{
			showProgress();
			startGenreLoad();
		}
	};

	protected Callback saveCallback = new Callback()
	{
		@Override
		public void run2()
		{
			showProgress();
			startSaveGenres();
		}
	};

	protected DialogInterface.OnClickListener finishOnClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			host.finish();
		}
	};

	protected DialogInterface.OnClickListener quitOnClick = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			quitApp();
		}
	};
	private View nextButton;
	private SearchView searchView;
	private String searchQuery;

	private ListView listView;

	private ArrayList<Integer> checkedPositions;

	Bundle savedState;

	/**
	 * Registered in onActivityCreated and unregistered in onDestroy. Its filter lists only
	 * NO_NETWORK, at priority 75.
	 */
	private final StitcherBroadcastReceiver favoritesReceiver = new StitcherBroadcastReceiver(
			"WizardFavoriteReceiver")
	{
		@Override
		public void onReceive(String intentAction, Intent intent)
		{
			switch (intentAction)
			{
			case "FAVORITE_STATIONS_LOADED":
				openNextScreen();
				break;
			case "NO_NETWORK":
				// The message is added to the received intent before the host finishes.
				intent.putExtra("message", host.getString(R.string.error_no_network_message));
				host.finish();
				break;
			}
		}

		@Override
		public void registerLocalReceiver()
		{
			IntentFilter f = new IntentFilter();

			f.addAction("NO_NETWORK");

			f.setPriority(75);
			registerLocalReceiver(f);
		}
	};

	private void showConfirmDialog(int messageResId, int titleResId, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(new ContextThemeWrapper(host, R.style.AppDialogTheme))
				.setMessage(messageResId)
				.setTitle(titleResId)
				.setPositiveButton(R.string.try_again, okListener)
				.setNegativeButton(R.string.quit, quitOnClick).show();

	}

	private void showOkDialog(DialogInterface.OnClickListener yesListener)
	{
		showConfirmDialog(R.string.error_generic_message, R.string.error_generic_title, yesListener);
	}

	private void startSearch(String query)
	{
		// Blank or whitespace-only text shows a toast instead of opening a search.
		if (query == null || query.trim().length() == 0)
		{
			Toast.makeText(host, R.string.error_must_enter_search_keywords, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Intent i = new Intent(host, SearchFeedlistActivity.class);
		i.putExtra("searchPhrase", query);
		// Started from the host with request code 0, so the result goes to the activity, not this
		// fragment.
		host.startActivityForResult(i, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		favoritesReceiver.registerLocalReceiver();

	}

	@Override
	public void onAttach(Context c)
	{
		super.onAttach(c);
		// Class.cast throws ClassCastException here if the activity is of another type.
		host = InviteCheckActivity.class.cast(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View main = inflater.inflate(R.layout.wizard_favorite_fragment, container, false);
		progressView = main.findViewById(R.id.preloaderProgress);

		ds helper = new ds(main.findViewById(R.id.toolbar_base));
		helper.a(false);
		helper.b(false);
		helper.c(false);
		helper.a(host.getString(R.string.search_feedlists));
		helper.a(new ds.b()
				{

					@Override
					public boolean a(SearchView searchView, String query)
					{
						searchView.clearFocus();
						startSearch(query);
						return true;
					}

					@Override
					public boolean b(SearchView searchView, String newText)
					{
						// Empty text is ignored, so clearing the box keeps the last query. The
						// focus listener below puts that query back into an empty box.
						if (!TextUtils.isEmpty(newText))
						{
							searchQuery = newText;
						}
						return false;
					}
				});

		helper.a(new ds.a()
				{

					@Override
					public void a(SearchView searchView, View v, boolean hasFocus)
					{
						InputMethodManager imm = InputMethodManager.class.cast(host
								.getSystemService(Context.INPUT_METHOD_SERVICE));
						if (hasFocus)
						{
							if (TextUtils.isEmpty(searchView.getQuery())
									&& !TextUtils.isEmpty(searchQuery))
							{
								searchView.setQuery(searchQuery, false);
							}
						}
						else
						{
							// Hides the keyboard when the search box loses focus.
							imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
						}
					}
				});

		searchView = helper.a();

		nextButton = main.findViewById(R.id.button_padding);

		nextButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				host.setResult(Activity.RESULT_OK);

				int selected = selectedGenres.size();
				boolean searched = !TextUtils.isEmpty(searchQuery);
				boolean hasSelections = selected > 0;
				cu settings = cu.a();

				// With genres checked, a pending query wins only while the search box still has
				// focus. Otherwise the genres are saved. With nothing checked, a query starts a
				// search, and with neither the user gets the nothing-selected dialog. Each branch
				// passes its own values to settings before acting.
				if (hasSelections)
				{
					if (searched && searchView != null && searchView.hasFocus())
					{
						settings.f(4);
						settings.i(true);
						startSearch(searchQuery);
						return;
					}
					settings.f(2);
					settings.i(true);
					startSaveGenres();
				}
				else
				{
					if (searched)
					{
						settings.f(4);
						settings.i(true);
						startSearch(searchQuery);
					}
					else
					{
						handler.sendEmptyMessage(MSG_NOTHING_SELECTED);
					}
				}
			}

		});

		return main;
	}

	@Override
	public void onDestroy()
	{
		favoritesReceiver.unregisterLocalReceiver();

		super.onDestroy();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		if (searchView != null)
		{
			searchView.clearFocus();
		}

		// Rebuilds the selection from the list's checked state instead of toggling one item, so it
		// always matches what the ListView shows.
		SparseBooleanArray checked = l.getCheckedItemPositions();

		List<Tag> newSelected = new ArrayList<Tag>();
		ArrayList<Integer> newPositions = new ArrayList<Integer>();

		for (int i = 0; i < l.getCount(); i++)
		{
			if (checked.get(i))
			{

				Tag g = (Tag)l.getAdapter().getItem(i);
				// Reached when a fourth checked row is found. The clicked row is unchecked, even
				// if it is not the fourth one found. The method returns before the fields are
				// assigned, so the previous selection stays. For example, with rows 2, 5 and 9
				// checked, a click on row 1 finds 1, 2 and 5, meets 9 as the fourth, then unchecks
				// row 1.
				if (newSelected.size() >= 3)
				{
					getListView().setItemChecked(position, false);
					getListView().invalidateViews();
					newPositions.remove((Integer)position);
					handler.sendEmptyMessage(MSG_LIMIT_REACHED);
					return;
				}
				if (!newPositions.contains(i))
				{
					newPositions.add(i);
				}
				newSelected.add(g);
			}
		}
		checkedPositions = newPositions;
		selectedGenres = newSelected;
		listView.invalidateViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		// Written on every save, so a later save with no clicks in between keeps the selection.
		if (checkedPositions != null)
		{
			outBundle.putIntegerArrayList("key_checked_boxes", checkedPositions);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The adapter is set only after a load succeeds, so coming back to this fragment does not
		// reload the genres.
		if (adapter == null)
		{
			loadCallback.run2();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Kept for the MSG_LIST_READY step, which runs after the load thread ends.
		this.savedState = savedInstanceState;
	}

	private void showProgress()
	{
		if (progressView != null)
		{
			progressView.setVisibility(View.VISIBLE);
		}

	}

	private void showNeutralDialog(int messageId, int titleId, DialogInterface.OnClickListener okListener)
	{

		new AlertDialog.Builder(new ContextThemeWrapper(host, R.style.AppDialogTheme))
				.setMessage(messageId)
				.setTitle(titleId)
				.setNeutralButton(android.R.string.ok, okListener).show();

	}

	private void hideProgress()
	{
		if (progressView != null)
		{
			progressView.setVisibility(View.GONE);
		}
	}

	private void loadGenres()
	{
		try
		{
			// The first load also calls cu.a().q() once, before the loader is created.
			if (genreLoader == null)
			{
				cu.a().q();
				genreLoader = new bl();
			}
			genreLoader.b();
			genres = genreLoader.h();
			loadedStatus = genreLoader.a();
			handler.sendEmptyMessage(MSG_LOAD_DONE);
		}
		catch (Throwable e)
		{
			// Any Throwable, including runtime errors, becomes MSG_LOAD_FAILED, which shows the
			// try-again/quit dialog.
			StitcherLogger.e(LOG_TAG, "loadThread: " + e.getMessage(), e);
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
		}
	}

	private void startGenreLoad()
	{
		(new Thread("Load genre list")
		{

			@Override
			public void run()
			{
				loadGenres();
				// Posted after the load result whether it succeeded or failed. In the Handler's
				// queue, MSG_LIST_READY always comes after MSG_LOAD_DONE or MSG_LOAD_FAILED.
				handler.sendEmptyMessage(MSG_LIST_READY);
			}
		}).start();
	}

	private volatile boolean saving = false;

	private void saveSelectedGenres()
	{
		try
		{
			if (selectionSaver == null)
			{
				selectionSaver = new bn();
			}
			selectionSaver.a(selectedGenres);
			// Both results are set before MSG_SAVE_DONE is posted, so the Handler reads the values
			// from this save.
			savedCount = selectionSaver.b();
			savedStatus = selectionSaver.a();
			handler.sendEmptyMessage(MSG_SAVE_DONE);
		}
		catch (Throwable e)
		{
			StitcherLogger.e(LOG_TAG, "postSelectedGenreList: " + e.getMessage(), e);
			handler.sendEmptyMessage(MSG_SAVE_FAILED);
		}
	}

	private void startSaveGenres()
	{
		(new Thread("post selected genres")
		{
			@Override
			public void run()
			{
				// The check and the set happen together under the fragment's lock, so a second tap
				// while a save is running exits without saving and without posting a message.
				synchronized (WizardFavoriteFragment.this)
				{
					if (saving)
					{
						return;
					}
					saving = true;
				}
				saveSelectedGenres();
				// Cleared only after saveSelectedGenres returns. It catches all Throwables, so the
				// flag cannot stay set after a failure.
				saving = false;
			}
		}).start();
	}

	private void openNextScreen()
	{
		Intent i = new Intent(host, ArtworkActivity.class);
		// Started from the fragment with request code 1, so its result comes back to this
		// fragment.
		startActivityForResult(i, 1);
	}

	private void quitApp()
	{
		StitcherApp.dispatch(new Intent("QUIT_APP").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

}
