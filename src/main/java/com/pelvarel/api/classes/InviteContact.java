/*
 * Holds one contact entry (name, phone, email, numeric kind and id) and lets Android pass it
 * between components as a Parcelable. writeToParcel and the Parcel constructor handle the same ten
 * fields in the same order: three strings, kind, contactId, flags, the timestamp long, two URL
 * strings, then sortOrder. Changing the order on one side only would shift every later read.
 */
package com.pelvarel.api.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class InviteContact implements Parcelable {

    public String name;
    public String phone;
    public String email;
    public int kind;
    public int contactId;
    public int flags;
    public long timestamp;
    public String profileUrl;
    public String photoUrl;
    public int sortOrder;

    /**
     * The argument order differs from the field order, with contactId and timestamp coming before
     * phone and email. profileUrl and photoUrl stay null and sortOrder stays 0.
     */
    public InviteContact(String name, int contactId, long timestamp, String phone, String email, int kind) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.kind = kind;
        this.contactId = contactId;
        this.timestamp = timestamp;
        flags = 0;
    }

    public InviteContact(Parcel p) {

        name = p.readString();
        phone = p.readString();
        email = p.readString();
        kind = p.readInt();
        contactId = p.readInt();
        flags = p.readInt();
        timestamp = p.readLong();
        profileUrl = p.readString();
        photoUrl = p.readString();
        sortOrder = p.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(name);
        parcel.writeString(phone);
        parcel.writeString(email);
        parcel.writeInt(kind);
        parcel.writeInt(contactId);
        // The parameter named flags hides the field, so this.flags is needed to write the
        // contact's own flags instead of the Parcelable write flags.
        parcel.writeInt(this.flags);
        parcel.writeLong(this.timestamp);
        parcel.writeString(profileUrl);
        parcel.writeString(photoUrl);
        parcel.writeInt(sortOrder);
    }

    public static final Parcelable.Creator<InviteContact> CREATOR = new Parcelable.Creator<InviteContact>() {
        @Override
        public InviteContact createFromParcel(Parcel in) {
            return new InviteContact(in);
        }

        @Override
        public InviteContact[] newArray(int size) {
            return new InviteContact[size];
        }
    };
}
