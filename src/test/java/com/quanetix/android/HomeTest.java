/*
 * Robolectric tests of the synced home screen on phone and tablet layouts, of the latest-version
 * badge, of the settings sync, and of the layout below the action bar. Each test starts from
 * syncedHome, then reads the views MainActivity exposes (catsView, drawer), clicks rows and
 * buttons, and checks the Intent that was started next. The helpers find the category list, join
 * row names, click while draining earlier started intents, and search view trees for exact text.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.UBUserSetting.UserSettingType;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

public class HomeTest extends AppTestBase {

	/**
	 * CatsView adds the alerts strip first and the list last, so the last child is the ListView.
	 */
	private ListView catsList(MainActivity m) {
		return (ListView) m.catsView.getChildAt(m.catsView.getChildCount() - 1);
	}

	/**
	 * Categories are joined by name and other rows by toString, separated by spaces, for example
	 * "Favorites Diseases Drugs".
	 */
	private String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			sb.append(sb.length() > 0 ? " " : "").append(o instanceof Category ? ((Category) o).getName() : o.toString());
		}
		return sb.toString();
	}

	private Intent click(MainActivity m, View v, int position) {
		// Drains started intents queued by earlier steps, so the intent returned comes from this
		// click.
		while (shadowOf(m).getNextStartedActivity() != null) {
		}
		if (v instanceof ListView) {
			((ListView) v).performItemClick(null, position, position);
		} else {
			v.performClick();
		}
		// Runs the messages the click posted, so an activity started through a Handler is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(m).getNextStartedActivity();
	}

	/**
	 * Depth-first search in child order for a TextView whose whole text equals text; returns the
	 * first match.
	 */
	private TextView findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView tv = findText(((ViewGroup) v).getChildAt(i), text);
			if (tv != null) {
				return tv;
			}
		}
		return null;
	}

	@Test
	public void phoneHomeListsInOrderAndOpensWhatIsClicked() {
		BadgePropsLoader.getProperties(app).setBadgeStatus("1", BadgePropsLoader.Status.UPDATED, app);
		MainActivity m = syncedHome();
		ListView lv = catsList(m);
		// Row indexes used below: Favorites 0, Diseases 1, Drugs 2, Procedures 3, Recent 4.
		assertTrue(names(lv).startsWith("Favorites Diseases Drugs Procedures Recent"));
		TextView badge = lv.getAdapter().getView(2, null, lv).findViewById(R.id.cat_badge_tv);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(m.getString(R.string.badge_updated), badge.getText().toString());
		Intent i = click(m, lv, 2);
		assertEquals(IndexActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, ((ContentCategory) i.getParcelableExtra("category")).getCatCode());
		i = click(m, lv, 4);
		assertEquals(SavedItemActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("recent", i.getStringExtra("saved_item_type"));

		DrawerLayout dl = m.findViewById(R.id.drawer_layout);
		// An array, so the anonymous listener can write the latest drawer state.
		int[] state = { -1 };
		dl.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				state[0] = newState;
			}
		});
		m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The home menu item starts the drawer's open animation, which reports STATE_SETTLING.
		assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
		i = click(m, m.findViewById(R.id.left_drawer), 0);
		assertEquals(SyncActivity.class.getName(), i.getComponent().getClassName());

		while (shadowOf(m).getNextStartedActivity() != null) {
		}
		// A pull-to-refresh also opens SyncActivity.
		m.onRefresh();
		assertEquals(SyncActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletHomeShowsCategoriesFavoritesAndAlerts() {
		MainActivity m = syncedHome();
		// The tablet list has no Favorites row at the top; favorites appear in the mini view
		// instead.
		assertTrue(names(catsList(m)).startsWith("Diseases Drugs Procedures"));
		View favs = m.findViewById(R.id.favs_and_history_container_rl);
		assertTrue(waitFor(() -> findText(favs, "Abacavir") != null));
		Intent i = click(m, findText(favs, "Abacavir"), 0);
		assertEquals(IndexAndRecActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("drugs/abacavir", ((Record) i.getParcelableExtra("record")).getUrl());
		// findText returns the first "view all" in tree order, which is in the favorites header.
		i = click(m, findText(favs, m.getString(R.string.view_all)), 0);
		assertEquals(SavedItemActivity.class.getName(), i.getComponent().getClassName());
		i = click(m, m.getSupportActionBar().getCustomView().findViewById(R.id.banner_iv), 0);
		assertEquals(SyncActivity.class.getName(), i.getComponent().getClassName());

		View alerts = m.findViewById(R.id.alert_list_fl);
		assertTrue(waitFor(() -> alerts.getVisibility() == View.VISIBLE && findText(alerts,
				"Welcome\nNew procedures were added this month.") != null));
		// An empty alerts array clears them, and refreshing the tablet messages view then hides
		// alert_list_fl.
		UBAlertsDB.getInstance(app).setAlerts("group", new JSONArray());
		MainActivity.refreshTabletMessagesView(m);
		assertEquals(View.GONE, alerts.getVisibility());
	}

	@Test
	public void latestVersionCheckSetsAndClearsTheBadge() throws Exception {
		// The server reports 2.0, so the drawer toggle badge reads "1" and the drawer gains an
		// update row; reporting 1.0 below clears both.
		Files.write(new File(data, "latest-version.txt").toPath(), "2.0".getBytes());
		MainActivity m = syncedHome();
		BadgeDrawerToggle toggle = m.drawer.getToggle();
		assertTrue(waitFor(() -> "1".equals(toggle.getBadgeText())));
		ListView drawerList = m.findViewById(R.id.left_drawer);
		assertTrue(names(drawerList).contains(m.getString(R.string.drawer_update_app)));

		Files.write(new File(data, "latest-version.txt").toPath(), "1.0".getBytes());
		MainActivity.isLatestAppVersionCheck(m, m.drawer);
		assertTrue(waitFor(() -> toggle.getBadgeText() == null));
		assertFalse(names(drawerList).contains(m.getString(R.string.drawer_update_app)));
	}

	@Test
	public void settingsSyncStoresTheProfileAndShowsAlertsUnlessItFails() throws Exception {
		MainActivity m = syncedHome();
		// Child 0 of catsView is the alerts strip.
		View alerts = m.catsView.getChildAt(0);
		assertTrue(waitFor(() -> alerts.getVisibility() == View.VISIBLE));
		assertTrue(UBUserSettingsDB.getInstance(app).getValue(UserSettingType.config, "RESOURCE_ORDER_PROFILE")
				.startsWith("[{\"type\":\"category\",\"value\":\"3\""));
		assertEquals(1, UBAlertsDB.getInstance(app).getAlertsOfTypeAndName(-1, -1).size());
		int widgetUpdates = widgetUpdates();
		assertTrue(widgetUpdates > 0);

		// The group settings now hold no alerts, and the user settings can't be parsed as JSON.
		Files.write(new File(data, "group-settings.json").toPath(), "{\"settings\":[],\"alerts\":[]}".getBytes());
		Files.write(new File(data, "user-settings.json").toPath(), "not json".getBytes());
		m.callSyncSettings();
		assertTrue(waitFor(() -> UBAlertsDB.getInstance(app).getAlertsOfTypeAndName(-1, -1).isEmpty()));
		// Keeps the looper running for a while so that late updates would show; the strip must
		// stay visible and no new widget update may be broadcast.
		for (int n = 0; n < 10; n++) {
			waitFor(() -> true);
			Thread.sleep(50);
		}
		assertEquals(View.VISIBLE, alerts.getVisibility());
		assertEquals(widgetUpdates, widgetUpdates());
	}

	/**
	 * Counts the APPWIDGET_UPDATE broadcasts recorded so far.
	 */
	private int widgetUpdates() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void contentStaysBelowTheActionBar() {
		MainActivity m = syncedHome();
		View bar = m.findViewById(androidx.appcompat.R.id.action_bar_container);
		int[] barAt = new int[2];
		int[] catsAt = new int[2];
		bar.getLocationInWindow(barAt);
		m.catsView.getLocationInWindow(catsAt);
		assertTrue(bar.getHeight() > 0);
		// The top of catsView must be at or below the bottom of the action bar; index 1 is the y
		// coordinate.
		assertTrue(catsAt[1] >= barAt[1] + bar.getHeight());
	}
}
