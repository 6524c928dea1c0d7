/*
 * Keeps profile rows in the profile_info table, keyed by profiletoken, and tells registered
 * listeners when a save adds or updates a row. Each method opens the database through the shared
 * BillDatabaseHelper and builds ContentValues or a query. The read methods map cursor columns into
 * ProfileDetails objects. Only saveProfile fires notifications: it calls notifyListeners, which
 * posts a NotifyTask to a listener's Handler, or calls the listener directly when it has no
 * Handler. addDefaultProfile uses getActiveProfiles and saveProfile to seed a first profile, then
 * records it as active in PreferenceStore.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import app.R;
import app.db.MasterInfoManager;
import app.model.Company;
import app.model.ProfileDetails;
import app.util.AppUtils;

/**
 * The ProfileStore manages profile CRUD operation and its change notification.
 */
public class ProfileStore {
	/**
	 * Shared helper from BillDatabaseHelper.getInstance; every read and write in this class opens
	 * its database through it.
	 */
	private BillDatabaseHelper dbHelper;
	
	/**
	 * Singleton created on the first getInstance call. The constructor is public, so callers can
	 * still build separate stores, and each has its own listener list.
	 */
	private static ProfileStore instance;
	/**
	 * Holds ListenerEntry objects and is only touched inside synchronized methods, so registering,
	 * removing and notifying on one instance never interleave.
	 */
	private ArrayList listeners = new ArrayList();
	
	public ProfileStore(Context context) {
		this.dbHelper = BillDatabaseHelper.getInstance(context);
	}
	
	public static synchronized ProfileStore getInstance(Context ctx) {
		// Only the first caller's context reaches BillDatabaseHelper.getInstance; later arguments are
		// ignored.
		if(instance==null) instance = new ProfileStore(ctx);
		return instance;
	}
	
	/**
	 * Runs on the caller's thread while holding this store's lock. A listener with a Handler gets
	 * a NotifyTask posted to that Handler's looper. A listener without one is called inline, so if
	 * it is slow or throws, the listeners after it are delayed or never called.
	 */
	private synchronized void notifyListeners(final ProfileDetails profile) {
        for(Iterator i = listeners.iterator(); i.hasNext();) {
        	final ListenerEntry e = (ListenerEntry) i.next();
        	if(e.handler!=null) {
        		if(AppUtils.debugMode) Log.i("ProfileInfo", "Notifying client "+e.listener.toString()+" for new_profile");
        		e.handler.post(new NotifyTask(e.listener, "new_profile", profile));
        	} else {
        		e.listener.onProfileChanged(profile);
        	}
        }
    }
	
	/**
	 * Adds the new profile into the mobile, if the entry is already existing, it will update with new values
	 * @param profile
	 * @return 0 when added, -1 when the profile already existed, -2 when the insert failed
	 */
	public int saveProfile(ProfileDetails profile) {
		// Starts at the insert-failure code and only a successful insert moves it to 0. An
		// existing row sets it to -1 whether or not the update then succeeds.
		int status = -2;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profiletoken", profile.getToken());
		values.put("profiletype", profile.getProfileType());
		values.put("version", profile.getVersion());
		values.put("items", profile.getDetailsJson());
		values.put("issynced", profile.getSyncStatus());
		// search_profile holds the whole profile serialized as JSON, stored next to the separate
		// items column from getDetailsJson.
		values.put("search_profile", profile.toJsonString());
		Log.i("ProfileInfo", profile.toString());
		// The cursor only tests whether some row already has this token. The update below then
		// rewrites every row with that token.
		Cursor c = db.query("profile_info", null, "profiletoken = ?", new String[]{profile.getToken()}, null, null, null);
		if(c.moveToFirst()) {
			status = -1;
			if(AppUtils.debugMode) Log.d("ProfileInfo", "Profile already exist and update contents with latest one");
			// Listeners hear only about writes that changed at least one row; a failed update logs
			// and leaves status at -1.
			if(db.update("profile_info", values, "profiletoken = ?", new String[]{profile.getToken()})>0) {
				if(AppUtils.debugMode) Log.i("ProfileInfo", "Profile is updated successfully");
				notifyListeners(profile);
			} else {
				Log.e("ProfileInfo", "Failed to update profile: "+profile.toString());
			}
		} else {
			// SQLiteDatabase.insert returns -1 on failure, so a positive row id counts as an added
			// profile.
			if(db.insert("profile_info", "null", values)>0) {
				status = 0;
				if(AppUtils.debugMode) Log.d("ProfileInfo", "New profile is added");
				notifyListeners(profile);
			}
			else {
				status = -2;
				Log.d("ProfileInfo", "Failed to insert user info");
			}
		}
		// Closed on both branches before the status code is returned.
		c.close();
		return status;
	}
	
	/**
	 * Creates the default profile when no active profile exists. i.e. by default,
	 * minimal profile information is added to the system
	 * @param ctx
	 */
	public void addDefaultProfile(Context ctx) {
		PreferenceStore p = PreferenceStore.getInstance(ctx);
		// Any profile whose issynced is not 2 counts as active; if one exists, nothing is created
		// and preferences stay untouched.
		if(getActiveProfiles().size()>0) {
			return;
		}
		String name = ctx.getString(R.string.profile_name);
		// The type comes from a string resource parsed as an int. A non-numeric value throws
		// NumberFormatException before anything is saved.
		int type = Integer.parseInt(ctx.getString(R.string.profile_fb));
		String fbName = ctx.getString(R.string.profile_fbname);
		String token = AppUtils.generateRandomBase32();
		// Only on the btprinter device type, and only when a company is selected, does the company
		// name replace the resource fbName.
		if("btprinter".equals(ctx.getString(R.string.device_type))) {
			Company activeCompany = MasterInfoManager.getInstance(ctx).getSelectedCompany();
			if(activeCompany!=null) {
				fbName = activeCompany.getCompanyName();
			}
		}
		ProfileDetails pro = new ProfileDetails(token, name, fbName, null, null, 
				null, null, null, null, null, 
				null, null, null, null, null, 
				type, 1, 0, null);
		// The returned status is ignored, so the token below is written to preferences even when
		// the insert failed.
		saveProfile(pro);
		p.putString(ctx.getString(R.string.active_profile), token);
		p.putBoolean(ctx.getString(R.string.is_auto_sync), true);
	}
	
	/**
	 * Retrives the profile with given token
	 * @param token
	 * @return
	 */
	public ProfileDetails getProfile(String token) {
		// Returns the first row matching the token, or null when none does, built through the
		// six-argument ProfileDetails constructor from the stored columns.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selQuery = "profiletoken = ?";
		String[] execQuery = {token};
		
		String profileToken, profileItems, profileJson;
		int profileType, version, syncStatus;
		Cursor c = db.query("profile_info", null, selQuery, execQuery, null, null, null);
		ProfileDetails profileDetails = null;
		if(c.moveToFirst()) {
			profileToken = c.getString(c.getColumnIndex("profiletoken"));
			profileType = c.getInt(c.getColumnIndex("profiletype"));
			version = c.getInt(c.getColumnIndex("version"));
			profileItems = c.getString(c.getColumnIndex("items"));
			profileJson = c.getString(c.getColumnIndex("search_profile"));
			syncStatus = c.getInt(c.getColumnIndex("issynced"));
			profileDetails = new ProfileDetails(profileToken, profileType,
					version, profileItems, profileJson, syncStatus);
		}
		c.close();
		return profileDetails;
	}
	
	/**
	 * Fetches all profiles whose sync status is not 2.
	 * @return
	 */
	public ArrayList<ProfileDetails> getActiveProfiles() {
		ArrayList profiles = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Excludes status 2, passed as the string argument 2. Rows with a NULL issynced are
		// excluded too, because a comparison with NULL is never true in SQLite.
		String selQuery = "issynced != ?";
		String[] execQuery = {Integer.toString(2)};
		Cursor c = db.query("profile_info", null, selQuery, execQuery, null, null, null);
		String profileToken, profileItems, profileJson;
		int profileType, version, syncStatus;
		// moveToNext starts before the first row, so an empty result leaves the list empty; the
		// isLast check ends the loop after the final row.
		while(c.moveToNext()) {
			profileToken = c.getString(c.getColumnIndex("profiletoken"));
			profileType = c.getInt(c.getColumnIndex("profiletype"));
			version = c.getInt(c.getColumnIndex("version"));
			profileItems = c.getString(c.getColumnIndex("items"));
			syncStatus = c.getInt(c.getColumnIndex("issynced"));
			profileJson = c.getString(c.getColumnIndex("search_profile"));
			ProfileDetails details = new ProfileDetails(profileToken, profileType, version, 
					profileItems, profileJson, syncStatus);
			profiles.add(details);
			if(c.isLast()) break;
		}
		c.close();
		return profiles;
	}
	
	/**
	 * Get list of all profiles based on status
	 * @param synced - the profiles' sync status
	 * @return
	 */
	public ArrayList getProfilesBySyncStatus(int synced) {
		ArrayList profiles = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact match on issynced. For example, passing 2 returns the rows that getActiveProfiles
		// leaves out.
		String selQuery = "issynced = ?";
		String[] execQuery = {Integer.toString(synced)};
		Cursor c = db.query("profile_info", null, selQuery, execQuery, null, null, null);
		String profileToken, profileItems, profileJson;
		int profileType, version, syncStatus;
		while(c.moveToNext()) {
			profileToken = c.getString(c.getColumnIndex("profiletoken"));
			profileType = c.getInt(c.getColumnIndex("profiletype"));
			version = c.getInt(c.getColumnIndex("version"));
			profileItems = c.getString(c.getColumnIndex("items"));
			profileJson = c.getString(c.getColumnIndex("search_profile"));
			syncStatus = c.getInt(c.getColumnIndex("issynced"));
			ProfileDetails details = new ProfileDetails(profileToken, profileType, version, 
					profileItems, profileJson, syncStatus);
			profiles.add(details);
			if(c.isLast()) break;
		}
		c.close();
		return profiles;
	}
	
	/**
	 * Adds new profile listener
	 * @param listener
	 * @param handler
	 */
	public synchronized void addListener(ProfileListener listener, Handler handler) {
		// Compares listeners by identity, so adding the same listener object again keeps its first
		// Handler instead of replacing it.
		for(Iterator i = listeners.iterator(); i.hasNext();) {
			ListenerEntry e = (ListenerEntry) i.next();
			if(e.listener==listener) {
				return;
			}
		}
		listeners.add(new ListenerEntry(listener, handler));
	}
	
	/**
	 * Removes the listener from the profile change listener list
	 * @param listener
	 */
	public synchronized void removeListener(ProfileListener listener) {
		// Removes through the iterator, which avoids ConcurrentModificationException. Every entry
		// for this listener is dropped, and an unknown listener changes nothing.
		for(Iterator i = listeners.iterator(); i.hasNext();) {
			ListenerEntry e = (ListenerEntry) i.next();
			if(e.listener==listener) {
				i.remove();
			}
		}
	}
	
	/**
	 * Delete profile entry
	 * @param profileToken
	 */
	public void deleteProfile(String profileToken) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every row with this token without notifying listeners; the deleted-row count is
		// discarded.
		db.delete("profile_info", "profiletoken = ?", new String[]{profileToken});
	}
	
	/**
	 * Updates the profile token
	 * @param oldProfileToken
	 * @param newProfileToken
	 */
	public void updateProfileToken(String oldProfileToken, String newProfileToken) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profiletoken", newProfileToken);
		
		// Rewrites only the key column and notifies no listener; callers holding the old token
		// will no longer find the row.
		if(db.update("profile_info", values, "profiletoken = ?", new String[]{oldProfileToken})>0) {
			if(AppUtils.debugMode) Log.d("ProfileInfo", "Profile token is updated");
		} else {
			Log.e("ProfileInfo", "Failed to update profile token");
		}
	}
	
	/**
	 * Updates the sync status
	 * @param token
	 * @param syncStatus
	 */
	public void updateSyncStatus(String token, int syncStatus) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("issynced", syncStatus);
		
		// No listener is notified. Setting status 2 hides the profile from getActiveProfiles,
		// which is what addDefaultProfile checks.
		if(db.update("profile_info", values, "profiletoken = ?", new String[]{token})>0) {
			if(AppUtils.debugMode) Log.d("ProfileInfo", "profile status is updated");
		} else {
			Log.e("ProfileInfo", "Failed to delete profile");
		}
	}
	
	/**
	 * Pairs a listener with the optional Handler whose thread should receive its callbacks; a null
	 * handler means inline delivery.
	 */
	private static class ListenerEntry {
		ProfileListener listener;
		Handler handler;
		
		ListenerEntry(ProfileListener listener, Handler handler) {
			this.listener = listener;
			this.handler = handler;
		}
	}
	
	/**
	 * Profile listener
	 */
	public interface ProfileListener {
		/**
		 * Notifies profile change or created
		 */
		public void onProfileChanged(ProfileDetails details);
	}
	
	/**
	 * Posted to a listener's Handler. run forwards the profile only when the event tag is
	 * new_profile, which is the tag notifyListeners passes.
	 */
	private static class NotifyTask implements Runnable {
		final ProfileListener listener;
		final String event;
		final ProfileDetails profile;
		
		NotifyTask(ProfileListener listener, String event, ProfileDetails profile) {
			this.event = event;
			this.profile = profile;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			if("new_profile".equals(event)) {
				listener.onProfileChanged(profile);
			}
		}
	}
}
