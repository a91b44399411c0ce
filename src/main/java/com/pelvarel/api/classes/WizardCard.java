/*
 * Describes one card of a multi-step wizard: a title, a subtitle, a type string, an optional item
 * list and a weakly held WizardFragment listener. Only cards of type "category" or "feed" carry
 * items. For any other type, setItems ignores the list and getItems returns null, and the parcel
 * includes the list only for those two types. The listener is not parcelled, so a card rebuilt
 * from a Parcel has no listener until setListener runs.
 */
package com.pelvarel.api.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvarel.app.WizardFragment;
import com.pelvarel.utils.StitcherLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WizardCard implements Parcelable {
    private static final String TAG = WizardCard.class.getSimpleName();
    
	private String title;
	private String subtitle;
	/**
	 * Held weakly so the card does not keep the fragment alive. It starts out wrapping null, so
	 * getListener returns null instead of throwing.
	 */
	private WeakReference<WizardFragment> listener = new WeakReference<WizardFragment>(null);
	private String type;
	private List<WizardCardItem> items;
	private List<Long> itemIds = new ArrayList<Long>();

	public WizardCard(String _title, String _subtitle, String _type) {
		title = _title;
		subtitle = _subtitle;
		type = _type;
	}
	
	/**
	 * The parcel holds title, subtitle, then type, then the item list only for "category" or "feed" cards,
	 * matching writeToParcel. Other fields keep their initial values.
	 */
	public WizardCard(Parcel parcel) {
		title = parcel.readString();
		subtitle = parcel.readString();
		type = parcel.readString();
		
		if ("category".equals(type) || "feed".equals(type)) {
			List<WizardCardItem> list = new ArrayList<WizardCardItem>();
			parcel.readList(list, WizardCardItem.class.getClassLoader());
			// Runs after type is read, because setItems drops the list unless type is already
			// "category" or "feed".
			setItems(list);
		}		
	}

	public List<WizardCardItem> getItems() {
		if (!"category".equals(type) && !"feed".equals(type)) {
			StitcherLogger.d(TAG, "Attempting to get wizard CATEGORY items from wizard card type: " + type);
			return null;
		}
		
		return items;
	}
	
	public void setListener(WizardFragment listener) {
		this.listener = new WeakReference<WizardFragment>(listener);
	}
	
	public void setItems(List<WizardCardItem> _items) {
		if (!"category".equals(type) && !"feed".equals(type)) {
			StitcherLogger.d(TAG, "Attempting to assign wizard items of type CATEGORY to wizard card type: " + type);
			return;
		}
		
		items = _items;
	}
	
	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public WizardFragment getListener() {
		return listener.get();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(subtitle);
		parcel.writeString(type);				

		// Must use the same type test as the Parcel constructor. Otherwise the reader would expect
		// a list that was never written, or skip one that was.
		if ("category".equals(type) || "feed".equals(type)) {
			parcel.writeList(items);
		}
	}
	
    public static final Parcelable.Creator<WizardCard> CREATOR
			= new Parcelable.Creator<WizardCard>() {
		public WizardCard createFromParcel(Parcel in) {
			return new WizardCard(in);
		}

		public WizardCard[] newArray(int size) {
			return new WizardCard[size];
		}
	};
}
