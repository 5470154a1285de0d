/*
 * Drives the saved-items screen under Robolectric against synced sample data, checking its lists,
 * filters, long-press options, Back handling and re-sync behaviour. openSynced enables notes,
 * stores a key, syncs, opens the screen and waits until the favorites and notes lists each hold
 * two rows. The helpers find a fragment only once its view exists, read row titles from that
 * fragment's list adapter, and fire list listeners directly. After each click they drain the main
 * looper so that posted work such as dialogs and list refreshes finishes before the assertions
 * run.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.SavedItemActivity.SavedItemType;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.savables.NotesOnlyFilterFragment;
import com.quanetix.android.savables.NotesOnlyFragment;
import com.quanetix.android.savables.RecentsOnlyFragment;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.sync.SyncFavorites;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SavedItemsTest extends AppTestBase {

	/** Notes on, the key's categories synced; the saved items screen brings its favorites and notes from the server. */
	private SavedItemActivity openSynced() {
		// Writes the flag into the app's package meta-data through the Robolectric shadow, before
		// any activity is built.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("has_notes_resource", true);
		setKey("K");
		sync();
		SavedItemActivity s = open(Robolectric.buildActivity(MedlineActivity.class).setup().get(), false, false);
		// The assertion fails unless both the favorites and the notes list reach two rows while
		// waitFor polls.
		assertTrue(waitFor(() -> titles(s, FavoritesOnlyFragment.class).size() == 2
				&& titles(s, NotesOnlyFragment.class).size() == 2));
		return s;
	}

	/**
	 * The static helper only records the launch intent, so the intent is taken from the shadow and
	 * built into a real activity; history and notes choose the page that opens.
	 */
	private SavedItemActivity open(UBActivity from, boolean history, boolean notes) {
		UBActivity.openFavoritesActivity(from, history, notes);
		SavedItemActivity s = Robolectric.buildActivity(SavedItemActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		// The waitFor result is ignored here, so callers check the page contents themselves.
		waitFor(() -> frag(s, FavoritesOnlyFragment.class) != null || frag(s, RecentsOnlyFragment.class) != null);
		return s;
	}

	/**
	 * A fragment whose view is not created yet counts as absent, so a null result is how the tests
	 * tell that a filter overlay has closed.
	 */
	private static Fragment frag(SavedItemActivity s, Class<?> c) {
		for (Fragment f : s.getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.getView() != null)
				return f;
		return null;
	}

	private static ListView list(SavedItemActivity s, Class<?> c) {
		return frag(s, c).getView().findViewById(R.id.list_lv);
	}

	/**
	 * Each row becomes text: a SavedItem gives its title, a NoteFilter its name, and anything else
	 * its toString. This lets the same helper read the item lists and the filter lists.
	 */
	private static List<String> titles(SavedItemActivity s, Class<?> c) {
		ListView lv = list(s, c);
		List<String> t = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			t.add(o instanceof SavedItem ? ((SavedItem) o).getTitle() : o instanceof NoteFilter ? ((NoteFilter) o).getName() : o.toString());
		}
		return t;
	}

	/**
	 * Calls the listener directly with a null view and an id of 0, so the screen's listener can
	 * rely only on the position.
	 */
	private static void click(SavedItemActivity s, Class<?> c, int pos, boolean longPress) {
		ListView lv = list(s, c);
		if (longPress)
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
		else
			lv.getOnItemClickListener().onItemClick(lv, null, pos, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String banner(SavedItemActivity s) {
		return ((TextView) s.findViewById(R.id.saved_list_title_tv)).getText().toString();
	}

	@Test
	public void savedItemsListFavoritesNotesAndTheRecordOpened() {
		SavedItemActivity s = openSynced();
		assertEquals("Favorites", banner(s));
		assertEquals(List.of("Asthma", "Abacavir"), titles(s, FavoritesOnlyFragment.class));
		assertEquals(List.of("Suturing", "Zidovudine"), titles(s, NotesOnlyFragment.class));

		// A favorite opens its record, which shows its body and goes to the recent page.
		click(s, FavoritesOnlyFragment.class, 1, false);
		// Position 1 is "Abacavir", given the row order asserted above.
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), i.getComponent().getClassName());
		RecordActivity r = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		assertEquals("Abacavir", ((TextView) r.findViewById(R.id.record_title_tv)).getText().toString());
		// This only proves that some non-empty data was passed to loadDataWithBaseURL.
		assertTrue(shadowOf((WebView) r.findViewById(R.id.record_body_wv)).getLastLoadDataWithBaseURL().data.length() > 0);

		// Opening with history set shows the Recent page, whose single entry is the record just
		// viewed.
		SavedItemActivity recent = open(r, true, false);
		assertEquals("Recent", banner(recent));
		assertEquals(List.of("Abacavir"), titles(recent, RecentsOnlyFragment.class));

		// Searching narrows the favorites.
		((EditText) s.findViewById(R.id.search_et)).setText("ast");
		// The assertion follows setText without idling the looper, so the narrowing takes effect
		// at once.
		assertEquals(List.of("Asthma"), titles(s, FavoritesOnlyFragment.class));
	}

	@Test
	public void filtersOptionsAndBackFollowTheRules() {
		SavedItemActivity s = openSynced();

		// The tag filter keeps the tagged favorite; Back closes the overlay before the screen.
		s.findViewById(R.id.filter_b).performClick();
		waitFor(() -> frag(s, FavoritesOnlyFilterFragment.class) != null);
		// The rows are "all", then "pinned", then one per tag, so position 2 selects the "lungs"
		// tag.
		assertEquals(List.of("all", "pinned", "lungs"), titles(s, FavoritesOnlyFilterFragment.class));
		click(s, FavoritesOnlyFilterFragment.class, 2, false);
		// Choosing a filter row also closes the overlay.
		assertNull(frag(s, FavoritesOnlyFilterFragment.class));
		assertEquals(List.of("Asthma"), titles(s, FavoritesOnlyFragment.class));
		s.findViewById(R.id.filter_b).performClick();
		waitFor(() -> frag(s, FavoritesOnlyFilterFragment.class) != null);
		click(s, FavoritesOnlyFilterFragment.class, 0, false);
		assertEquals(2, titles(s, FavoritesOnlyFragment.class).size());
		s.findViewById(R.id.filter_b).performClick();
		waitFor(() -> frag(s, FavoritesOnlyFilterFragment.class) != null);
		// With the overlay open, Back removes only the overlay; isFinishing stays false, so the
		// activity is kept.
		s.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(frag(s, FavoritesOnlyFilterFragment.class));
		assertFalse(s.isFinishing());

		// Unpin, edit tags (pin kept out of the text), remove.
		FavoritesDB db = FavoritesDB.getInstance(app);
		// The option indexes used below (0 unpins, 1 edits tags, 2 removes) follow from what each
		// assertion checks.
		click(s, FavoritesOnlyFragment.class, 1, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, db.getFavorites(FilterType.pinned, null, null).size());
		click(s, FavoritesOnlyFragment.class, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = (EditText) shadowOf(tags).getView();
		// The tag editor is prefilled with "lungs" only, even though the item was also pinned.
		assertEquals("lungs", et.getText().toString());
		et.setText("lungs, chest");
		tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The tags come back as "chest" then "lungs", so they are ordered alphabetically rather
		// than as typed.
		assertEquals(List.of("chest", "lungs"), db.getAllTags());
		click(s, FavoritesOnlyFragment.class, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(List.of("Abacavir"), titles(s, FavoritesOnlyFragment.class));
		// Removing Asthma also removes its only tags, so the tag list is empty.
		assertEquals(List.of(), db.getAllTags());
		// Syncing again brings back neither the removed favorite nor the pin.
		boolean[] synced = new boolean[1];
		// The one-element array lets the lambda set a flag; the assignment evaluates to true,
		// which is the boolean the Handler callback returns.
		SyncFavorites.getSyncFavorites(app).sync(false, new Handler(Looper.getMainLooper(), m -> synced[0] = true));
		assertTrue(waitFor(() -> synced[0]));
		// One favorite and no tags remain, so the removal and the unpin outlive a sync with the
		// server.
		assertEquals(1, db.getFavorites(FilterType.all, null, null).size());
		assertEquals(List.of(), db.getAllTags());

		// Notes: the category filter, then a long press removes the note after Yes.
		s.getSavedItemLists().setCurItem(SavedItemType.notes);
		s.findViewById(R.id.filter_b).performClick();
		waitFor(() -> frag(s, NotesOnlyFilterFragment.class) != null);
		assertEquals(3, titles(s, NotesOnlyFilterFragment.class).size());
		// Of the three filter rows, position 2 keeps only Zidovudine.
		click(s, NotesOnlyFilterFragment.class, 2, false);
		assertEquals(List.of("Zidovudine"), titles(s, NotesOnlyFragment.class));
		s.findViewById(R.id.filter_b).performClick();
		waitFor(() -> frag(s, NotesOnlyFilterFragment.class) != null);
		click(s, NotesOnlyFilterFragment.class, 0, false);
		assertEquals(2, titles(s, NotesOnlyFragment.class).size());
		click(s, NotesOnlyFragment.class, 0, true);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The regex accepts any one optional character around the title, so any quote style
		// passes.
		assertTrue(shadowOf(ask).getMessage().toString().matches("Remove the note .?Suturing.?\\?"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(List.of("Zidovudine"), titles(s, NotesOnlyFragment.class));
	}
}
