/*
 * Shows the device contacts that have an email or phone number, lets the user pick some and hands
 * the picks to PostService to invite. onCreate binds the views, registers inviteReceiver and
 * starts ContactsLoadTask, which fills contacts off the main thread and then requests the invite
 * flow. When an INVITE_FLOW broadcast arrives, setupInvite sorts, shows and wires the list.
 * selectedCount is kept in step with the adapter's flags. confirmInvitesSend picks a step, sends
 * the invites if needed and leaves through reportStepAndExit.
 */
package com.pelvarel.app;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.cu;
import android.support.v7.da;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.InviteContact;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class InviteContactsActivity extends BaseActivity
{
	private static final String TAG = InviteContactsActivity.class.getSimpleName();
	
	/**
	 * Each INVITE_FLOW broadcast carries the screen texts and rules. The dialog texts go into
	 * fields that confirmInvitesSend reads later, and the rest go to setupInvite.
	 */
	private final StitcherBroadcastReceiver inviteReceiver = new StitcherBroadcastReceiver("InviteFlowReceiver"){
		
		@Override
		public void registerLocalReceiver()
		{
			IntentFilter suggFi = new IntentFilter();
			suggFi.addAction("INVITE_FLOW");
			
			registerLocalReceiver(suggFi);
		}
		
		@Override
		public void onReceive(String action, Intent i)
		{
			String barTitle = i.getStringExtra("ACTION_BAR_TITLE");
			String image = i.getStringExtra("INVITE_IMAGE");
			String msg = i.getStringExtra("INVITE_MESSAGE");
			String nextMsg = i.getStringExtra("INVITE_NEXT_MESSAGE");
			
			String friendsCntStr = i.getStringExtra("INVITE_CONTACTS_LABEL");
			// A value of 1 starts with every contact selected, and any other value starts with
			// none. Ordering 0, 1 and 2 pick the sort in setupInvite; any other value makes the
			// comparator return 0.
			int selectAllDefault = i.getIntExtra("INVITE_SELECT_ALL_DEFAULT", 0);
			int orderRuleIdx = i.getIntExtra("INVITE_ORDERING_RULE", 0);
			
			messageTitle = i.getStringExtra("INVITE_MESSAGE_TITLE");
			messageBody = i.getStringExtra("INVITE_MESSAGE_BODY");
			okMessage = i.getStringExtra("INVITE_OK_MESSAGE");
			cancelMessage = i.getStringExtra("INVITE_CANCEL_MESSAGE");
			confirmationMessage = i.getStringExtra("INVITE_CONFIRMATION_MESSAGE");
			
			setupInvite(barTitle, image, msg, nextMsg, friendsCntStr, selectAllDefault, orderRuleIdx);
		}
	};
	
	/**
	 * Toast text shown when invites are sent; if it is null, no toast appears.
	 */
	private String confirmationMessage;
	
	/**
	 * Filled by ContactsLoadTask. setupInvite sorts it in place, so list positions match indexes
	 * here.
	 */
	ArrayList<InviteContact> contacts;
	
	/**
	 * The row click and select-all listeners keep this equal to the number of ticked contacts;
	 * getSelectedContacts sizes its array from it.
	 */
	private int selectedCount;
	private int totalContacts;
	
	private CheckBox selectAllCheckBox;
	
	private int inviteId;
	/**
	 * The step reported on exit: 6 after sending, 2 when the dialog is cancelled, 5 when nothing
	 * was selected.
	 */
	private int step;
	
	private ListView contactsList;
	private da adapter;
	
	private Button actionButton;
	private TextView selectedCountView;
	private TextView contactsCountView;
	private TextView messageView;
	private ImageView headerImage;
	/**
	 * Display height in pixels; at 500 or less the header image is never loaded.
	 */
	private int screenHeight;
	
	private String okMessage;
	private String cancelMessage;
	private String messageTitle;
	private String messageBody;
	
	/**
	 * Read from FROM_REG. It chooses the action bar setup and decides whether leaving goes on to
	 * InviteCheckActivity.
	 */
	private boolean fromRegistration;
	
	private View progressOverlay;
	private View progressBar;

	private void setupInvite(String barTitle, String image, String msg, final String nextMsg, String friendsCntStr, final int selectAllDefault, final int orderRuleIdx)
	{
		this.setTitle(barTitle);
		
		// With no image URL or a short screen, the header is hidden. Otherwise it waits for the
		// load: it fades in when a bitmap arrives and is hidden on error.
		if (TextUtils.isEmpty(image) || screenHeight <= 500)
		{
			headerImage.setVisibility(View.GONE);;
		}
		else {
			ImageLoader imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
	        imageLoader.get(image, new ImageLoader.ImageListener()
	        {
				
				@Override
				public void onErrorResponse(VolleyError error)
				{
					headerImage.setVisibility(View.GONE);
				}
			      
				@Override
				public void onResponse(ImageLoader.ImageContainer p1, boolean p2)
				{
					// Volley can call back first without a bitmap while the request runs; only a
					// call that carries a bitmap shows the image.
					if (p1.getBitmap() != null)
					{
						headerImage.setVisibility(View.VISIBLE);
						headerImage.startAnimation(AnimationUtils.loadAnimation(StitcherApp.getAppContext(), android.R.anim.fade_in));
						headerImage.setImageBitmap(p1.getBitmap());
					}
				}
	        });
		}
		
		messageView.setText(msg);
		// The button reads "Skip" while nothing is selected and nextMsg otherwise; both listeners
		// below keep to that rule.
		actionButton.setText(selectAllDefault == 1 ? nextMsg : "Skip");
		
		if (contacts == null)
			totalContacts = 0;
		else
			totalContacts = contacts.size();		
		
		// Order 1 puts the larger contactId first and order 2 the newer timestamp first; both
		// break ties by name, ignoring case. Example for order 2: timestamps 300 and 100 put the
		// 300 contact first, and two contacts at 300 fall back to name order, so "amy" comes
		// before "Bob".
		Collections.sort(contacts, new Comparator<InviteContact>()
		{
			@Override
			public int compare(InviteContact p1, InviteContact p2)
			{
				if (orderRuleIdx == 0) //alphabetical
				{
					return p1.name.compareToIgnoreCase(p2.name);
				}
				else if(orderRuleIdx ==1) // most contacted first
				{
					if (p1.contactId == p2.contactId)
						return p1.name.compareToIgnoreCase(p2.name);
					else if (p1.contactId > p2.contactId)
						return -1;
					else
						return 1;
				}
				else  if(orderRuleIdx ==2) // most recently contacted first
				{
					if (p1.timestamp == p2.timestamp)
						return p1.name.compareToIgnoreCase(p2.name);
					else if (p1.timestamp > p2.timestamp)
						return -1; 
					else
						return 1;
				}
				else
					return 0;
			}
		});
		adapter = new da(this, contacts, selectAllDefault);
		contactsList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
			{
				// Tapping a row toggles its check box here. Example: with 3 selected, clearing one
				// gives "(2  Selected)", and clearing the last brings the button back to "Skip".
				// Ticking one from 0 changes "Skip" to nextMsg.
				CheckBox ck = (CheckBox) p2.findViewById(R.id.ck);
				boolean isChecked = ck.isChecked();
				isChecked = !isChecked;
				ck.setChecked(isChecked);
				if (ck.isChecked())
				{
					// p3 is the list position, which matches the index in contacts because the
					// adapter was built from that same sorted list.
					adapter.c[p3] = true;
					selectedCount++;
					if ("Skip".equals(actionButton.getText()))
						actionButton.setText(nextMsg);
				}
				else {
					adapter.c[p3] = false;
					selectedCount--;
					if (selectedCount == 0)
						actionButton.setText("Skip");
				}
				selectedCountView.setText("(" + selectedCount + "  Selected)");
			}
		});
		contactsList.setAdapter(adapter);
		
		contactsCountView.setText(String.valueOf((totalContacts + " " + friendsCntStr)));
		
		// The starting count agrees with select-all: all contacts (for example 12) when the
		// default is 1, otherwise 0.
		selectedCount = selectAllDefault == 1 ? totalContacts : 0;
		selectedCountView.setText("(" + selectedCount + "  Selected)");
		
		selectAllCheckBox.setChecked(selectAllDefault == 1 ? true : false);
		selectAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean p2)
			{
				// Only rows currently on screen exist as child views, so only those boxes are set
				// in this loop.
				for (int i=0; i<contactsList.getChildCount(); i++)
				{
					((CheckBox) ((ViewGroup)contactsList.getChildAt(i)).findViewById(R.id.ck)).setChecked(p2);
				}
				// Select-all replaces any partial selection: ticking gives totalContacts and
				// unticking gives 0.
				selectedCount = p2 ? totalContacts : 0;
				selectedCountView.setText("(" + selectedCount + "  Selected)");
				adapter.a(p2);
				actionButton.setText(p2 ? nextMsg : "Skip");
			}
		});
		
		// The progress overlay is hidden a fixed 4000 ms after setup, whether or not the image has
		// loaded.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideProgressBar2();
			}
		}, 4000);
	}
	
	/**
	 * Runs loadContacts off the main thread and requests the invite flow only after the list is
	 * loaded.
	 */
	private class ContactsLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void[] p1)
		{
			contacts = loadContacts();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			LoaderService.ProtocolLoader.requestInviteFlow(inviteId);
		}
		
	}
	
	private void sendInvites()
	{
		Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
		intent.setAction("INVITE_SEND_CONTACTS");
		intent.putExtra("INVITE_PARCEL", getSelectedContacts());
		intent.putExtra("INVITE_FLOW_ID", inviteId);
		StitcherApp.launchService(intent);
	}
	
	/**
	 * Sends the step, flow id, total and selected counts to PostService, then closes the screen
	 * after a short delay.
	 */
	private void reportStepAndExit()
	{
		Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
		intent.setAction("inviteFlow");
		intent.putExtra("INVITE_STEP", step);
		intent.putExtra("INVITE_FLOW_ID", inviteId);
		intent.putExtra("INVITE_TOTAL_CONTACTS", totalContacts);
		intent.putExtra("INVITE_SELECTED_CONTACTS", selectedCount);
		StitcherApp.launchService(intent);
		
		// Waits 500 ms after a send (step 6) and 100 ms for any other step.
		final long delay = step == 6 ? 500L : 100L;
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// In the sign-up path the user goes on to InviteCheckActivity with from_invite
				// set; in every case this screen finishes.
				if (fromRegistration)
				{
					cu.a().l(true);
					Intent intent = new Intent(getApplicationContext(), InviteCheckActivity.class);
					intent.putExtra("from_invite", true);
					startActivity(intent);
				}
				
				finish();
			}
		}, delay);
	}
	
	private InviteContact[] getSelectedContacts()
	{
		Boolean checks[] = adapter.c;
		// Copies the flagged contacts, in list order, into an array sized by selectedCount, so the
		// count must equal the number of true flags. Example: flags true, false, true with a count
		// of 2 give contacts 0 and 2.
		InviteContact res[] = new InviteContact[selectedCount];
		int wptr = 0;
		for (int i=0; i<checks.length; i++)
		{
			if (checks[i])
			{
				res[wptr] = contacts.get(i);
				wptr++;
			}
		}
		return res;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		
		this.progressBar = findViewById(R.id.progress_bar2);
		this.progressOverlay = findViewById(R.id.progress_poverlay2);
		// The overlay stays up until the timer posted in setupInvite hides it.
		showProgressBar2();
		
		fromRegistration = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Defaults to -1 when the extra is absent; this id goes with the flow request and with
			// every report to PostService.
			inviteId = intent.getIntExtra("INVITE_ID", -1);
			fromRegistration = intent.getBooleanExtra("FROM_REG", false);
		}
		
		if (fromRegistration)
			setupRegistrationMode();
		else
			setupStandardMode();
		
		contactsList = ListView.class.cast(findViewById(R.id.contacts_list));
		headerImage = ImageView.class.cast(findViewById(R.id.headerimage));
		contactsCountView = TextView.class.cast(findViewById(R.id.friendsTitleText));
		selectedCountView = TextView.class.cast(findViewById(R.id.selectedCount));
		actionButton = Button.class.cast(findViewById(R.id.inviteAllSkipButton));
		messageView = TextView.class.cast(findViewById(R.id.subHeaderText));
		
		this.selectAllCheckBox = CheckBox.class.cast(findViewById(R.id.inviteSelectAllCheckBox));
		
		// The views are bound before the receiver is registered because setupInvite writes to
		// them.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		inviteReceiver.registerLocalReceiver();
		
		ContactsLoadTask cLoadTask = new ContactsLoadTask();
		cLoadTask.execute();
	}
	
	@Override
	public void onDestroy()
	{
		inviteReceiver.unregisterLocalReceiver();
		
		adapter = null;
		
		super.onDestroy();
	}
	
	public void confirmInvitesSend(View btb)
	{
		// With a selection and both button labels present, the dialog chooses between sending
		// (step 6) and cancelling (step 2). Without the labels, the invites go out at once. With
		// nothing selected, step 5 is reported and nothing is sent.
		if (selectedCount > 0)
		{
			if (okMessage != null && cancelMessage != null)
			{
				Builder builder = new Builder(this);
				builder.setTitle(messageTitle);
				builder.setMessage(messageBody);
				builder.setPositiveButton(okMessage, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						if (confirmationMessage != null)
							Toast.makeText(getApplicationContext(), confirmationMessage, Toast.LENGTH_SHORT).show();
						step = 6;
						sendInvites();
						reportStepAndExit();
					}
				});
				builder.setNegativeButton(cancelMessage, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						step = 2;
						reportStepAndExit();
					}
				});
				builder.show();
			}
			else
			{
				if (confirmationMessage != null)
					Toast.makeText(getApplicationContext(), confirmationMessage, Toast.LENGTH_SHORT).show();
				step = 6;
				sendInvites();
				reportStepAndExit();
			}
		}
		else
		{
			step = 5;
			reportStepAndExit();
		}
	}
	
	/**
	 * Part of the sign-up: the action bar has no up button, so the screen is left only through
	 * its own button, which reports the step and goes on to InviteCheckActivity.
	 */
	private void setupRegistrationMode()
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
	}

	/**
	 * Opened on its own: the action bar's up button closes the screen.
	 */
	private void setupStandardMode()
	{
		setupActionBar();
	}

	public void easterEgg(View v)
	{
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up button only closes the screen; no step is reported.
			case android.R.id.home:{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	
	public ArrayList<InviteContact> loadContacts()
	{
		// Keyed by display name, so contacts that share a name merge into one entry.
		HashMap<String, InviteContact> resHmap = new HashMap<String, InviteContact>();
		Cursor managedCursor = null;
        
        try {
            String[] projection = new String[]
            {
                ContactsContract.Contacts._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.TIMES_CONTACTED
            };
            Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
            managedCursor =
                   getContentResolver().query(
                   contactsUri,
                   projection,
                   ContactsContract.Data.IN_VISIBLE_GROUP + " = 1",
                   null,
                   null);

            if (managedCursor.moveToFirst()) {
                   do {
                           String name =
                        		   managedCursor.getString(
                        		   managedCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                           if (name != null) {
                        	   // The values are read as strings and parsed. On a repeated name,
                        	   // the stored contactId is compared with the new count: a stored 3
                        	   // is replaced by a row with 7, and a later row with 2 is ignored.
                        	   long last =Long.valueOf(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
                        	   int contacted = Integer.valueOf(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
                        	   // keep the entry contacted most often for duplicate names
                        	   if (!resHmap.containsKey(name))
                        		   resHmap.put(name, new InviteContact(name, contacted, last, null, null, 0));
                        	   else if (resHmap.get(name).contactId < contacted)
                        		   resHmap.put(name, new InviteContact(name, contacted, last, null, null, 0));
                           }
                   } while (managedCursor.moveToNext());
           }
           managedCursor.close();

           Uri phoneUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
           projection = new String[]
           {
               ContactsContract.CommonDataKinds.Email._ID,
               ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, 
               ContactsContract.CommonDataKinds.Email.DATA 
           };
           managedCursor =
           getContentResolver().query(
        		   phoneUri,
                   projection,
                   ContactsContract.Data.IN_VISIBLE_GROUP + " = 1",
                   null,
                   null);

           if (managedCursor.moveToFirst()) {
               do {
                   String name =
                	   managedCursor.getString(
                               managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                   // Only names found by the first query get an email. Kind 1 marks them, and the
                   // last email row for a name wins.
                   if (resHmap.containsKey(name)) {
                       InviteContact data = resHmap.get(name);
                       data.email = managedCursor.getString(
                               managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                       data.kind = 1;
                       resHmap.put(name, data);
                   }
               } while (managedCursor.moveToNext());
           }
           managedCursor.close();
        
        
           String id = ContactsContract.CommonDataKinds.Phone._ID;
           phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;  
           projection = new String[]{id,
               ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
               ContactsContract.CommonDataKinds.Phone.NUMBER 
           };
           managedCursor =
           getContentResolver().query(
        		   phoneUri,
                   projection,
                   ContactsContract.Data.IN_VISIBLE_GROUP + " = 1",
                   null,
                   null);

           if (managedCursor.moveToFirst()) {
               do {

                   String name =
                	   managedCursor.getString(
                               managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                   // A phone row sets kind to 2 even when an email was found, so a contact with
                   // both keeps both fields and kind 2.
                   if (resHmap.containsKey(name)) {
                       InviteContact data = resHmap.get(name);
                       data.phone = managedCursor.getString(
                               managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                       data.kind = 2;
                       resHmap.put(name, data);
                   }
               } while (managedCursor.moveToNext());
           }
           managedCursor.close();

        } catch (Exception e)
        {
        	// On failure, whatever was gathered before the error is still filtered and returned
        	// below.
        	if (managedCursor != null)
        		managedCursor.close();
        	StitcherLogger.e(TAG, e);
        }
        ArrayList<InviteContact> ret = new ArrayList<InviteContact>();
        for (String name : resHmap.keySet())
        {
        	// Entries with kind 0 (no email or phone) are dropped. Map order is arbitrary, which
        	// is why setupInvite sorts the list.
        	if (resHmap.get(name).kind > 0)
        		ret.add(resHmap.get(name));
        }
        return ret;
	}
	
	private void showProgressBar2()
	{
		if (AppConfig.debug)
			StitcherLogger.d(TAG, "showProgressBar()");
		
		progressBar.setVisibility(View.VISIBLE);
		progressOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from the timer that setupInvite posts.
	 */
	private void hideProgressBar2()
	{
		if (AppConfig.debug)
				StitcherLogger.d(TAG, "hideProgressBar()");
		
		progressBar.setVisibility(View.GONE);
		progressOverlay.setVisibility(View.GONE);
	}
}
