/*
 * Lists business profiles in a RecyclerView, each row showing name, firm name and address, and for
 * profile type 1 also second phone, header, footer, tax number, state code and email. The row
 * whose token equals the default-profile token in PreferenceStore is shown checked with its edit
 * button, while the other rows show a sync button. Tapping a radio button saves that profile's
 * token as the default and rebinds every row so the checked state moves. The sync button marks the
 * profile's sync status in the ProfileStore captured by onCreateViewHolder, informs
 * ProfileChangeListener and queues a profile sync through SyncDataService.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CreateProfileActivity;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;

import analytics.Analytics;

import app.model.ProfileDetails;

import app.storage.PreferenceStore;
import app.storage.ProfileStore;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder> {
    /**
     * The constructor copies the given elements into this list, so later changes to the caller's
     * list do not show here.
     */
    private ArrayList profiles = new ArrayList();
    private PreferenceStore preferences;
    private ProfileChangeListener changeListener;
    /**
     * Assigned in onCreateViewHolder; the sync button handler relies on at least one holder having
     * been created before it runs, which RecyclerView ensures before any bind.
     */
    private ProfileStore profileRepository;

    public interface ProfileChangeListener {
        void onProfileChanged();
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView nameView;
        final TextView phoneView;
        final TextView address1View;
        final TextView address2View;
        final TextView addressView;
        final TextView tinView;
        final TextView stateCodeView;
        final TextView emailView;
        final TextView phone2View;
        final TextView headerView;
        final TextView footerView;
        final LinearLayout editButton;
        final RadioButton radioButton;
        final ImageButton syncButton;
        /**
         * Set when this row's radio button is tapped.
         */
        boolean changed = false;

        public ProfileViewHolder(View view) {
            // Pass in the view to RecyclerView.ViewHolder constructor to provide a reference to the views for each data item
            // Complex data items may need more than one view per item, and you provide access to all the views for a data item in a view holder
            super(view);
            rootView = view;
            nameView = view.findViewById(R.id.name);
            phoneView = view.findViewById(R.id.phone);
            address1View = view.findViewById(R.id.address1);
            address2View = view.findViewById(R.id.address2);
            addressView = view.findViewById(R.id.address);
            tinView = view.findViewById(R.id.tin);
            stateCodeView= view.findViewById(R.id.state_code);
            emailView = view.findViewById(R.id.email);
            phone2View = view.findViewById(R.id.phone2);
            headerView = view.findViewById(R.id.header);
            footerView = view.findViewById(R.id.footer);
            editButton = view.findViewById(R.id.edit);
            radioButton = view.findViewById(R.id.active_profile);
            syncButton = view.findViewById(R.id.sync);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public ProfileListAdapter(ArrayList items, ProfileChangeListener listener) {
        profiles.addAll(items);
        changeListener = listener;
    }

    /**
     * Method is called by RecyclerView to display the profile info at the specified position.
     * This method should update the contents of the ViewHolder to reflect the item at the given position.
     **/
    public void bindProfile(final ProfileViewHolder holder, final int position) {
        // Every field is read from the same ProfileDetails element; the element at position must
        // be a ProfileDetails or the cast throws.
        final int type = ((ProfileDetails) profiles.get(position)).getProfileType();
        String firmName = ((ProfileDetails) profiles.get(position)).getFirmName();
        String name = ((ProfileDetails) profiles.get(position)).getProfileName();
        String addressLine1 = ((ProfileDetails) profiles.get(position)).getAddress1();
        String addressLine2 = ((ProfileDetails) profiles.get(position)).getAddress2();
        String city = ((ProfileDetails) profiles.get(position)).getCity();
        String state = ((ProfileDetails) profiles.get(position)).getState();
        String pinCode = ((ProfileDetails) profiles.get(position)).getPincode();
        String phone2 = ((ProfileDetails) profiles.get(position)).getPhone2();
        String header = ((ProfileDetails) profiles.get(position)).getHeader();
        String footer = ((ProfileDetails) profiles.get(position)).getFooter();
        String tin = ((ProfileDetails) profiles.get(position)).getTin();
        String stateCode = ((ProfileDetails) profiles.get(position)).getStateCode();
        String email = ((ProfileDetails) profiles.get(position)).getEmail();
        final String profileToken = ((ProfileDetails) profiles.get(position)).getToken();

        final Context context = holder.rootView.getContext();
        // Get an instance of preference store to update settings.
        preferences = PreferenceStore.getInstance(context);

        holder.nameView.setText(name);
        holder.phoneView.setText(firmName);

        // Each optional line is hidden when null and shown again when present, because a reused
        // holder may still carry an earlier profile's visibility.
        if(addressLine1 != null) {
            holder.address1View.setText(addressLine1);
            holder.address1View.setVisibility(View.VISIBLE);
        } else {
            holder.address1View.setVisibility(View.GONE);
        }
        if(addressLine2 != null) {
            holder.address2View.setText(addressLine2);
            holder.address2View.setVisibility(View.VISIBLE);
        } else {
            holder.address2View.setVisibility(View.GONE);
        }

        // Joins the present parts of city, state and pin code with ", " and ends with a full stop
        // after the pin code, for example city "Town", no state and pin "12345" gives "Town,
        // 12345."; with no pin code there is no full stop.
        StringBuilder addressBuilder = new StringBuilder();
        if(city != null) { addressBuilder.append(city); }
        if(state != null) { if(city != null) addressBuilder.append(", "); addressBuilder.append(state); }
        if(pinCode != null) {
            if(city != null || state != null) addressBuilder.append(", ");
            addressBuilder.append(pinCode);
            addressBuilder.append(".");
        }
        holder.addressView.setText(addressBuilder);

        // Type 1 shows the extended fields, type 0 hides them, and any other type leaves them as
        // the reused holder last had them.
        if(type == 1) {
            if(phone2 != null) {
                holder.phone2View.setText(context.getString(R.string.pp_phone_2, phone2)); holder.phone2View.setVisibility(View.VISIBLE);} else {
                holder.phone2View.setVisibility(View.GONE);
            }
            if(header != null) {
                holder.headerView.setText(header); holder.headerView.setVisibility(View.VISIBLE);} else {
                holder.headerView.setVisibility(View.GONE);
            }
            if(footer != null) {
                holder.footerView.setText(footer); holder.footerView.setVisibility(View.VISIBLE); } else {
                holder.footerView.setVisibility(View.GONE);
            }

            if(tin != null) {
                holder.tinView.setText(context.getString(R.string.pp_tin, tin)); holder.tinView.setVisibility(View.VISIBLE); } else {
                holder.tinView.setVisibility(View.GONE);
            }
            if(stateCode != null) {
                holder.stateCodeView.setText(context.getString(R.string.pp_state_code, stateCode)); holder.stateCodeView.setVisibility(View.VISIBLE); } else {
                holder.stateCodeView.setVisibility(View.GONE);
            }
            if(email != null) {
                holder.emailView.setText(email); holder.emailView.setVisibility(View.VISIBLE); } else {
                holder.emailView.setVisibility(View.GONE);
            }
        } else if(type == 0) {
            // Hide the extended details.
            holder.phone2View.setVisibility(View.GONE);
            holder.headerView.setVisibility(View.GONE);
            holder.footerView.setVisibility(View.GONE);
            holder.tinView.setVisibility(View.GONE);
            holder.stateCodeView.setVisibility(View.GONE);
            holder.emailView.setVisibility(View.GONE);
        }

        // The default profile's row is checked and hides its sync button; every other row is
        // unchecked and shows it.
        String defaultProfileToken = preferences.getString(context.getString(R.string.app_default_profile_token), "");
        if (defaultProfileToken.equals(profileToken)) {
            holder.radioButton.setChecked(true);
            holder.syncButton.setVisibility(View.GONE);
        } else {
            holder.radioButton.setChecked(false);
            holder.syncButton.setVisibility(View.VISIBLE);
        }

        // Set edit option as needed based on selected state icon.
        if(holder.radioButton.isChecked()) {
            holder.editButton.setVisibility(View.VISIBLE);
        }else {
            holder.editButton.setVisibility(View.GONE);
        }

        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves this profile as the default, then notifyDataSetChanged rebinds every row
                // so the old default is unchecked and the new one shows its edit button.
                preferences.putString(context.getString(R.string.app_default_profile_token), profileToken);
                holder.changed = true;

                Analytics analytics = Analytics.getInstance(context);
                analytics.logEvent("change_profile", null);
                notifyDataSetChanged();
            }
        });

        holder.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets sync status 2 for the profile before telling the listener, so the listener
                // sees the new status, then starts the profile sync in the background.
                profileRepository.updateSyncStatus(profileToken, 2);
                if(changeListener != null) changeListener.onProfileChanged();

                Intent syncIntent = new Intent(context, SyncDataService.class);
                syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
                SyncDataService.enqueue(context, syncIntent);
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, CreateProfileActivity.class);
                // The edit screen is told which profile to open through the profile_token extra.
                profileIntent.putExtra("profile_token", profileToken);
                context.startActivity(profileIntent);
            }
        });
    }

    @Override
    public ProfileListAdapter.ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // This method is called whenever RecyclerView needs a new ViewHolder of the given viewType to represent an item.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        v = inflater.inflate(R.layout.profile_row_item, parent, false);

        // Captures the shared ProfileStore used later by the sync button handlers.
        profileRepository = ProfileStore.getInstance(parent.getContext());

        return new ProfileViewHolder(v);
    }

    /**
     *  Method to return the total number of items in the data set.
     */
    @Override
    public int getItemCount() {
        // Counts the adapter's own copy of the profiles.
        return profiles.size();
    }

    /**
     *  Method is called by RecyclerView to display the data at the specified position.
     *  This method should update the contents of the ViewHolder to reflect the item at the given position.
     ***/
    @Override
    public void onBindViewHolder(ProfileListAdapter.ProfileViewHolder holder, int position) {
        bindProfile(holder, position);
    }
}
