package android.support.v7;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvarel.api.classes.InviteContact;
import com.pelvarel.app.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The contacts of the invite screen: name, email or phone, and a check box (R.id.ck). The checks
 * live in c, one per contact in list order, so recycled rows show the right state; the screen
 * reads c to collect the selected contacts.
 */
public class da extends BaseAdapter {
    /** Per contact: selected. */
    public Boolean[] c;

    private final LayoutInflater inflater;
    private final ArrayList<InviteContact> contacts;

    /** selectAllDefault 1 starts with every contact selected. */
    public da(Activity activity, ArrayList<InviteContact> contacts, int selectAllDefault) {
        this.inflater = LayoutInflater.from(activity);
        this.contacts = (contacts != null) ? contacts : new ArrayList<InviteContact>();
        this.c = new Boolean[this.contacts.size()];
        Arrays.fill(this.c, selectAllDefault == 1);
    }

    /** Selects or clears every contact. */
    public void a(boolean all) {
        Arrays.fill(this.c, all);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public InviteContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.invite_contact_row, parent, false);
        InviteContact contact = getItem(position);
        ((TextView) row.findViewById(R.id.contact_row_name)).setText(contact.name);
        ((TextView) row.findViewById(R.id.contact_row_address)).setText(TextUtils.isEmpty(contact.email) ? contact.phone : contact.email);
        ((CheckBox) row.findViewById(R.id.ck)).setChecked(c[position]);
        return row;
    }
}
