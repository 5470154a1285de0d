/*
 * Tests how CatsInOrder sorts categories. Every case starts from content categories 1 Drugs, 2
 * Diseases and 3 Procedures, adds any extra categories, and compares the names returned by
 * getSortedCats, joined with spaces, against an expected string. The inputs to the order are a
 * settings row in LocalStore, the SR2 and SRT resources in ResourceDB, and the enable_reordering
 * manifest meta-data flag.
 */
package com.quanetix.android.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.LocalStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatsInOrderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a new CatsInOrder on each call, so rows or resources changed between calls within a
	 * test take part in the next result.
	 */
	private String order(Category... extra) {
		ArrayList<Category> cats = new ArrayList<Category>(Arrays.asList(new ContentCategory(1, "Drugs", 1),
				new ContentCategory(2, "Diseases", 1), new ContentCategory(3, "Procedures", 1)));
		cats.addAll(Arrays.asList(extra));
		StringBuilder sb = new StringBuilder();
		for (Category cat : new CatsInOrder(app, cats).getSortedCats()) {
			sb.append(sb.length() > 0 ? " " : "").append(cat.getName());
		}
		return sb.toString();
	}

	private void reordering(boolean on) {
		// Sets the flag in the package info held by Robolectric's package manager shadow, where
		// the application's meta-data is read from.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("enable_reordering", on);
	}

	@Test
	public void storedProfileThenSR2OnlyWithReordering() {
		ContentValues cv = new ContentValues();
		cv.put("source", "user");
		cv.put("type", "config");
		cv.put("name", "RESOURCE_ORDER_PROFILE");
		// The profile puts recent first, then category 3, then 1; the expected result on 60 adds
		// Diseases, which the profile leaves out, at the end.
		cv.put("value", "[{\"type\":\"category\",\"value\":\"3\",\"order\":2},"
				+ "{\"type\":\"feature\",\"value\":\"recent\",\"order\":1},{\"type\":\"category\",\"value\":\"1\",\"order\":3}]");
		LocalStore.db(app).insert("settings", null, cv);
		ResourceDB.getResourceDB(app).setResource(1, "SR2", "[{\"type\":\"category\",\"value\":\"2\",\"order\":1}]", null);

		// With the flag still unset, neither the profile nor SR2 is expected to change the order:
		// categories come alphabetically with Recent last.
		assertEquals("Diseases Drugs Procedures Recent", order(new HistoryCategory(app)));
		reordering(true);
		assertEquals("Recent Procedures Drugs Diseases", order(new HistoryCategory(app)));
		LocalStore.db(app).delete("settings", null, null);
		assertEquals("Diseases Drugs Procedures", order());
		// Moving category 3 to the front of SR2 gives "Procedures Diseases Drugs", which shows
		// that SR2 is applied. The result on 62 could not show this because it matches the
		// alphabetical order.
		ResourceDB.getResourceDB(app).setResource(1, "SR2", "[{\"type\":\"category\",\"value\":\"3\",\"order\":1}]", null);
		assertEquals("Procedures Diseases Drugs", order());
	}

	@Test
	public void srtTakesCodesAndResourceNamesEvenWithoutReordering() {
		ResourceDB rdb = ResourceDB.getResourceDB(app);
		// The expected order puts Procedures first and Drugs before Diseases even though the
		// reordering flag is never set here.
		rdb.setResource(1, "SRT", "3,x, 2,7", null);
		rdb.setResource(7, "OTHER", null, "Drugs^extra");
		assertEquals("Procedures Drugs Diseases", order());
	}

	@Test
	public void featureCategoriesGoFavoritesNotesFirstAndRecentLast() {
		// The extras are passed as History, Notes, Favorites, yet the expected result is
		// Favorites, Notes, then the content categories, then Recent.
		assertEquals("Favorites Notes Diseases Drugs Procedures Recent",
				order(new HistoryCategory(app), new NotesCategory(app), new FavoritesCategory(app)));
	}

	@Test
	public void aCategoryWithoutKeyIsLeftOut() {
		// An anonymous subclass with only a name. It is expected to be dropped while Favorites
		// still leads.
		Category unknown = new Category("Dogs") {
		};
		assertEquals("Favorites Diseases Drugs Procedures", order(unknown, new FavoritesCategory(app)));
	}
}
