/*
 * Builds the home screen's side-menu list and runs the tapped row. init stores the activity and
 * list view, attaches a badge toggle to a newly supplied drawer, fills the list, and asks Billing
 * once for in-app actions; the reply handler keeps the first action and refills. fillList rebuilds
 * the shared rows list, which maps each list position to a Row, so onItemClick sees the same rows
 * the adapter shows. setShowUpdateApp and the billing reply both change the rows only through
 * fillList.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.util.ArrayList;

/**
 * The home screen's side menu: check for updates, favorites, recent, an update row while
 * the app is not the latest, and the first in-app action the server offers.
 */
public class NavDrawer {

	/**
	 * Positions come from the rows list built in fillList, so a hidden row shifts later ones down:
	 * without update_app, in_app_action sits at position 3; with it, at 4.
	 */
	private enum Row {
		check_updates, favorites, recent, update_app, in_app_action
	}

	private BadgeDrawerToggle toggle = null;
	private DrawerLayout drawerLayout = null;
	private ListView listView = null;
	private Activity activity = null;
	private InAppAction inAppAction = null;
	/**
	 * Set before the request goes out, so repeated init calls on one NavDrawer ask Billing only
	 * once.
	 */
	private boolean actionsRequested = false;
	private boolean showUpdateApp = false;
	/**
	 * Position-to-row map shared by fillList and onItemClick; it is cleared and rebuilt on every
	 * fill.
	 */
	private final ArrayList<Row> rows = new ArrayList<Row>();

	public void init(final Activity act, DrawerLayout dl, ListView lv) {
		activity = act;
		listView = lv;
		// A toggle is made only for a non-null drawer different from the stored one, so calling
		// init again with the same drawer keeps the existing toggle and adds no second listener.
		if (dl != null && dl != drawerLayout) {
			toggle = new BadgeDrawerToggle(act, dl, R.string.drawer_open, R.string.drawer_close);
			dl.addDrawerListener(toggle);
		}
		drawerLayout = dl;
		fillList();
		Billing billing = Billing.getInstance();
		if (!actionsRequested && billing != null) {
			actionsRequested = true;
			// The reply is handled on the main looper because it replaces the list adapter.
			billing.getInAppActions(act, new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					ArrayList<InAppAction> iaas = bundle == null ? null
							: bundle.<InAppAction>getParcelableArrayList("ACTION_LIST");
					// Replies with arg1 1 or 2 are ignored, as are null or empty lists; otherwise
					// only the first action is kept.
					if (msg.arg1 != 1 && msg.arg1 != 2 && iaas != null && iaas.size() > 0) {
						inAppAction = iaas.get(0);
						fillList();
					}
					return false;
				}
			}));
		}
	}

	private void fillList() {
		rows.clear();
		rows.add(Row.check_updates);
		rows.add(Row.favorites);
		rows.add(Row.recent);
		if (showUpdateApp) {
			rows.add(Row.update_app);
		}
		if (inAppAction != null) {
			rows.add(Row.in_app_action);
		}
		// rows is rebuilt even with no list view attached, so position lookups in onItemClick
		// still follow the current rows.
		if (listView == null) {
			return;
		}
		ArrayList<String> labels = new ArrayList<String>();
		for (Row row : rows) {
			switch (row) {
			case check_updates: labels.add(activity.getString(R.string.drawer_check_updates)); break;
			case favorites: labels.add(activity.getString(R.string.drawer_favorites)); break;
			case recent: labels.add(activity.getString(R.string.drawer_recent)); break;
			case update_app: labels.add(activity.getString(R.string.drawer_update_app)); break;
			// This label comes from the InAppAction itself rather than from a string resource.
			case in_app_action: labels.add(inAppAction.getDisplayText()); break;
			}
		}
		// A new adapter replaces the old one on every fill, so labels line up index for index with
		// rows.
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
	}

	public BadgeDrawerToggle getToggle() {
		return toggle;
	}

	public InAppAction getInAppAction() {
		return inAppAction;
	}

	public void setShowUpdateApp(boolean show) {
		showUpdateApp = show;
		fillList();
	}

	/**
	 * Runs the row at position and closes the drawer.
	 */
	public void onItemClick(Activity act, int position) {
		// The drawer closes before the bounds check, so even an out-of-range position closes it.
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		// Guards against a position from an adapter that is out of step with rows.
		if (position < 0 || position >= rows.size()) {
			return;
		}
		Log.i("ub-drawer", "onItemClick: " + rows.get(position));
		switch (rows.get(position)) {
		case check_updates:
			// Sync runs only when act is a UBActivity; for other activities the tap only closes
			// the drawer.
			if (act instanceof UBActivity) {
				((UBActivity) act).callOpenSync();
			}
			break;
		case favorites:
			UBActivity.openFavoritesActivity(act, false, false);
			break;
		case recent:
			UBActivity.openFavoritesActivity(act, true, false);
			break;
		case update_app:
			try {
				// Opens this package's store page through a market URI; without an app to handle
				// it, the exception is logged and nothing else happens.
				act.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + act.getPackageName())));
			} catch (ActivityNotFoundException e) {
				Log.e("ub-drawer", "no store app: " + e);
			}
			break;
		case in_app_action:
			if (act instanceof MainActivity) {
				((MainActivity) act).processInAppAction(inAppAction);
			}
			break;
		}
	}
}
