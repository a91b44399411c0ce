/*
 * Holds one wizard entry as an id, a name and a title. CREATOR writes it to and reads it back from
 * a Parcel, which lets WizardCard parcel its item list.
 */
package com.pelvarel.api.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class WizardCardItem implements Parcelable {
	
	String name;
	long itemId;
	String title;

	
	public WizardCardItem(long _itemId, String _name, String _title) {
		itemId = _itemId;
		name = _name;
		
		// A null title is replaced with the literal "test title", so items built with this
		// constructor never have a null title. An item read from a Parcel gets whatever title was
		// written.
		if (_title == null) {
			title = "test title";
		} else {
			title = _title;
		}
	}
	
	/**
	 * Reads itemId, then name, then title, in the same order as writeToParcel.
	 */
	public WizardCardItem(Parcel parcel) {
		itemId = parcel.readLong();
		name = parcel.readString();		
		title = parcel.readString();
	}


	public long getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(itemId);
		parcel.writeString(name);
		parcel.writeString(title);
	}
	
    public static final Parcelable.Creator<WizardCardItem> CREATOR
			= new Parcelable.Creator<WizardCardItem>() {
		public WizardCardItem createFromParcel(Parcel in) {
			return new WizardCardItem(in);
		}

		public WizardCardItem[] newArray(int size) {
			return new WizardCardItem[size];
		}
	};



}
