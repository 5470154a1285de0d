/*
 * Checks search on a phone layout and through the tablet search dialog, using synced index data.
 * type sets the query and returns the names of the adapter entries, sorted so that the checks do
 * not depend on adapter order. pick clicks every entry with a matching name, idles the main looper
 * and returns the next intent the activity started. The tests cover matching, clearing, the record
 * passed to the opened screen, search history, routing an exam to its own activity, and voice
 * input.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.search.SearchHistoryDB;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTestBase {

	/**
	 * The adapter is read right after setText, so this relies on filtering being synchronous.
	 */
	private ArrayList<String> type(EditText et, ListView lv, String text) {
		et.setText(text);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((IndexEntry) lv.getAdapter().getItem(i)).getName());
		}
		Collections.sort(names);
		return names;
	}

	private Intent pick(Activity act, ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((IndexEntry) lv.getAdapter().getItem(i)).getName().equals(name)) {
				// performItemClick passes the position as the id too.
				lv.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when nothing was started, for example when no entry had that name.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void phoneSearchListsMatchesOfEachCategoryAndOpensThePick() {
		setKey("K");
		sync();
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText et = a.findViewById(R.id.search_et);
		ListView lv = a.findViewById(R.id.search_lv);
		// "Tabs", "Diabetes" and "Lab" show that the query matches inside names, not just at the
		// start.
		assertEquals("[Abacavir, Abdominal Exam, Abscess, Diabetes Mellitus, Lab Draw, Tabs and Capsules]",
				type(et, lv, "ab").toString());
		assertEquals(0, type(et, lv, "").size());
		type(et, lv, "ab");
		Intent i = pick(a, lv, "Abacavir");
		assertEquals(RecordActivity.class.getName(), i.getComponent().getClassName());
		Record rec = i.getParcelableExtra("record");
		assertEquals("drugs/abacavir", rec.getUrl());
		// The search string holds more terms than the display name.
		assertEquals("abacavir ziagen", rec.getSearchString());
		assertTrue(SearchHistoryDB.getInstance(app).getTerms().contains("Abacavir"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletSearchDialogOpensAnExamInExamActivity() {
		MainActivity m = syncedHome();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.search_lv);
		assertEquals("[Abdominal Exam]", type(d.findViewById(R.id.search_et), lv, "exam").toString());
		Intent i = pick(m, lv, "Abdominal Exam");
		assertEquals(ExamActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("procedures/abdominal-exam", ((Record) i.getParcelableExtra("record")).getUrl());
		// Picking an entry clears the dialog's query box.
		assertEquals(0, ((EditText) d.findViewById(R.id.search_et)).getText().length());

		Intent voice = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(java.util.Arrays.asList("abscess", "abs")));
		// The request code is passed as the value the app expects; of the two recognised phrases,
		// only the first ends up in the box.
		m.onActivityResult(15589, Activity.RESULT_OK, voice);
		assertTrue(d.isShowing());
		assertEquals("abscess", ((EditText) d.findViewById(R.id.search_et)).getText().toString());
		assertEquals("Abscess", ((IndexEntry) lv.getAdapter().getItem(0)).getName());
	}
}
