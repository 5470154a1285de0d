/*
 * Shows a hidden alerts strip above a list of the categories, with the drawer's InAppAction, when
 * there is one, as the list's last row. Every refresh path (setNavDrawer,
 * notifyCatsModelDataChanged, initCatDownloadStates, and updateAlertsIfTheyExist with
 * settingsChanged) goes through loadItems, which refills the shared items list and notifies the
 * adapter. init needs an activity whose layout holds cats_rl and swipe_container: it attaches this
 * view there and then signals loadedHandler. Row clicks reach clickHandler only while
 * activityIsActive is true.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;

/**
 * The home list of categories, with the server's alerts above it. A row click sends its
 * Category, or the drawer's InAppAction, as msg.obj to the click handler.
 */
public class CatsView extends LinearLayout {

	/**
	 * Gets a what=0 message whose obj is the clicked item; when null, clicks do nothing.
	 */
	private final Handler clickHandler;
	/**
	 * Gets an empty message after each notifyCatsModelDataChanged, once the list is rebuilt.
	 */
	private final Handler favsHandler;
	/**
	 * Gets an empty message at the end of each init.
	 */
	private final Handler loadedHandler;
	/**
	 * First child of this view, so alerts sit above the list; updateAlertsIfTheyExist may move it
	 * into alert_list_fl on tablets.
	 */
	private final LinearLayout alertsLL;
	private final ListView listView;
	/**
	 * Read by the adapter and the click listener; a ListView position is a direct index into it,
	 * so every change here is followed by notifyDataSetChanged in loadItems.
	 */
	private final ArrayList<Object> items = new ArrayList<Object>();
	private final CatsAdapter adapter = new CatsAdapter();
	/**
	 * While null, the list has no InAppAction row.
	 */
	private NavDrawer drawer = null;
	/**
	 * When false, row clicks are dropped instead of being sent to clickHandler.
	 */
	private boolean activityIsActive = true;

	/**
	 * unused: every caller passes null.
	 */
	public CatsView(Activity act, Handler clickHandler, Handler favsHandler, Handler loadedHandler, Handler unused) {
		super(act);
		this.clickHandler = clickHandler;
		this.favsHandler = favsHandler;
		this.loadedHandler = loadedHandler;
		setOrientation(VERTICAL);
		alertsLL = new LinearLayout(act);
		alertsLL.setOrientation(VERTICAL);
		// GONE rather than INVISIBLE, so the empty strip takes no height until alerts arrive.
		alertsLL.setVisibility(GONE);
		addView(alertsLL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView = new ListView(act);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (activityIsActive && clickHandler != null) {
					clickHandler.sendMessage(Message.obtain(clickHandler, 0, items.get(position)));
				}
			}
		});
		// A height of 0 with weight 1 makes the list fill whatever height the alerts strip leaves.
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * Loads the list, puts this view in the layout's cats_rl when it has no parent yet, lets a
	 * pull to refresh start only at the top of the list, then tells the loaded handler.
	 */
	public void init(Activity act) {
		// Items are loaded before the view is attached, so the first layout already has rows.
		loadItems();
		ViewGroup catsRL = (ViewGroup) act.findViewById(R.id.cats_rl);
		// Attaches only once: a later init on a view that already has a parent skips this, and
		// removeAllViews clears whatever cats_rl held before.
		if (catsRL != null && getParent() == null) {
			catsRL.removeAllViews();
			catsRL.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) act.findViewById(R.id.swipe_container);
		if (swipe != null) {
			swipe.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
				@Override
				public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
					// canScrollVertically(-1) is true while the list is scrolled down, so the
					// pull-to-refresh gesture starts only when the list is at its top.
					return listView.canScrollVertically(-1);
				}
			});
		}
		if (loadedHandler != null) {
			loadedHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Categories come in the model's order and the drawer's action goes last; for example, four
	 * categories plus an action give five rows, with the action at position 4.
	 */
	private void loadItems() {
		items.clear();
		items.addAll(CategoryListModel.getCategories(getContext()));
		if (drawer != null && drawer.getInAppAction() != null) {
			items.add(drawer.getInAppAction());
		}
		adapter.notifyDataSetChanged();
	}

	public void setNavDrawer(NavDrawer drawer) {
		this.drawer = drawer;
		loadItems();
	}

	public void setActivityIsActive(boolean active) {
		activityIsActive = active;
	}

	/**
	 * Reloads the categories with their download states and badges.
	 */
	public void notifyCatsModelDataChanged() {
		loadItems();
		if (favsHandler != null) {
			favsHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Re-reads the download state of each category after a sync or a return to home.
	 */
	public void initCatDownloadStates(Activity act, boolean unused) {
		// The flag is not read; reloading the items is enough to pick up new download states.
		loadItems();
	}

	/**
	 * Shows the stored alerts above the list (in alert_list_fl on tablets); settingsChanged
	 * reloads the list too, as the order profile may have changed.
	 */
	public void updateAlertsIfTheyExist(UBActivity act, boolean settingsChanged) {
		if (settingsChanged) {
			loadItems();
		}
		ArrayList<UBAlert> alerts = UBAlertsDB.getInstance(act).getAlertsOfTypeAndName(-1, -1);
		// The strip is rebuilt from scratch on each call, one TextView per alert with its title
		// and message on two lines.
		alertsLL.removeAllViews();
		for (UBAlert alert : alerts) {
			TextView tv = new TextView(act);
			tv.setText(alert.getTitle() + "\n" + alert.getMessage());
			tv.setPadding(24, 16, 24, 16);
			tv.setBackgroundColor(Color.parseColor("#FFF8E1"));
			alertsLL.addView(tv);
		}
		// With no alerts the strip is hidden and the list moves up into its space.
		alertsLL.setVisibility(alerts.size() == 0 ? GONE : VISIBLE);
		if (UBActivity.getTabMode()) {
			ViewGroup alertListFL = (ViewGroup) act.findViewById(R.id.alert_list_fl);
			// The strip is moved only when it is not already in alert_list_fl, so repeated calls
			// leave it in place.
			if (alertListFL != null && alertsLL.getParent() != alertListFL) {
				((ViewGroup) alertsLL.getParent()).removeView(alertsLL);
				alertListFL.addView(alertsLL);
			}
			// The tablet messages view is refreshed after the strip has been moved into it.
			MainActivity.refreshTabletMessagesView(act);
		}
	}

	/**
	 * Reads the enclosing items list directly; item ids are their positions.
	 */
	private class CatsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the badge, the icon and the alpha are reset below before each
			// use; otherwise a reused row would keep another category's state.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.cat_row, parent, false);
			TextView nameTV = (TextView) row.findViewById(R.id.cat_name_tv);
			TextView badgeTV = (TextView) row.findViewById(R.id.cat_badge_tv);
			ImageView iconIV = (ImageView) row.findViewById(R.id.cat_icon_iv);
			Object item = items.get(position);
			badgeTV.setVisibility(GONE);
			iconIV.setVisibility(GONE);
			row.setAlpha(1f);
			// Action rows show only their text; the category code below would fail its cast on
			// them.
			if (item instanceof InAppAction) {
				nameTV.setText(((InAppAction) item).getDisplayText());
				return row;
			}
			Category cat = (Category) item;
			nameTV.setText(cat.getName());
			if (!cat.getIsClickable()) {
				// Non-clickable categories are drawn at 40% opacity.
				row.setAlpha(0.4f);
			}
			// Only favorites, history and notes get an icon; 0 means none, and the icon stays
			// GONE.
			int icon = cat instanceof FavoritesCategory ? R.drawable.ic_favorites
					: cat instanceof HistoryCategory ? R.drawable.ic_history
					: cat instanceof NotesCategory ? R.drawable.ic_notes : 0;
			if (icon != 0) {
				iconIV.setImageResource(icon);
				iconIV.setVisibility(VISIBLE);
			}
			if (cat instanceof ContentCategory) {
				// The badge key is the category code as text; code 1 looks up "1".
				BadgePropsLoader.Status status = BadgePropsLoader.getProperties(getContext())
						.getBadgeStatus("" + ((ContentCategory) cat).getCatCode());
				// Any status other than NEW or UPDATED leaves the badge hidden.
				if (status == BadgePropsLoader.Status.NEW || status == BadgePropsLoader.Status.UPDATED) {
					badgeTV.setText(status == BadgePropsLoader.Status.NEW ? R.string.badge_new : R.string.badge_updated);
					badgeTV.setVisibility(VISIBLE);
				}
			}
			return row;
		}
	}
}
