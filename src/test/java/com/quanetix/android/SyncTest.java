/*
 * Tests category sync against the base class's test server and against small loopback HTTP servers
 * built inside some tests. The first sync should fetch three category databases and record their
 * statuses, flags and device check. Later syncs fetch only a changed database and badge it, and a
 * cut-off download is retried. A stopped server must fail the sync, signing in without a key is
 * refused, and app headers are sent only to some hosts. The helpers read the download statuses, a
 * category file's SQLite user version, and the text of the progress and status views.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteUpdatingDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.BadgePropsLoader.Status;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends AppTestBase {

	private HashMap<Integer, Integer> statuses() {
		return CategoriesDB.getCategoriesDB(app).getCatDownloadStatuses(new HashMap<Integer, Integer>());
	}

	private int localVersion(String code) {
		// The file is opened read-only and closed before returning.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(app) + "/" + code + ".db", null,
				SQLiteDatabase.OPEN_READONLY);
		int v = db.getVersion();
		db.close();
		return v;
	}

	private String progress(Activity a) {
		LinearLayout ll = a.findViewById(R.id.sync_progress_ll);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++) {
			// Each progress row is followed by ';', so one finished row reads "Drugs: 100%;" and
			// no rows give "".
			sb.append(((TextView) ll.getChildAt(i)).getText()).append(';');
		}
		return sb.toString();
	}

	private String status(Activity a) {
		return ((TextView) a.findViewById(R.id.sync_status_tv)).getText().toString();
	}

	@Test
	public void syncDownloadsTheCategoriesAndRecordsTheDevice() {
		setKey("K");
		SyncActivity a = sync();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.initial_syncing_done.name(), false));
		HashMap<Integer, Integer> expected = new HashMap<>();
		// Categories 1 to 3 each expect status 1 and user version 1.
		for (int code = 1; code <= 3; code++) {
			expected.put(code, 1);
			assertEquals(1, localVersion("" + code));
		}
		assertEquals(expected, statuses());
		assertEquals("Drugs", CategoriesDB.getCategoriesDB(app).getCategory(app, 1).getName());
		// A successful download does not stay in the loading dir.
		assertFalse(new File(UBActivity.getLoadingDir(UBActivity.getDataDir(app)) + "1.db").exists());
		// The -1 limit keeps trailing empty pieces, so the number of pieces minus one counts the
		// "100%;" rows; three rows finished.
		assertEquals(3, progress(a).split("100%;", -1).length - 1);
		PropsLoader props = PropsLoader.getProperties(app);
		assertTrue(UBActivity.testDRM(app, UBActivity.getDeviceID(app), "K"));
		assertEquals("true", props.getProperty(Property.donesyncing, null));
		assertEquals("false", props.getProperty(Property.syncing, null));
	}

	@Test
	public void onlyAChangedDatabaseIsDownloadedAgainAndBadgedUpdated() throws Exception {
		setKey("K");
		sync();
		// a download that ended while the screen was paused waits in the loading dir; syncDone moves it
		File loading = new File(UBActivity.getLoadingDir(UBActivity.getDataDir(app)), "2.db");
		Files.copy(new File(data, "cats/2.db").toPath(), loading.toPath());
		// Nothing is downloaded, so there are no progress rows, yet the waiting file is moved out
		// of the loading dir.
		assertEquals("", progress(sync()));
		assertFalse(loading.exists());

		try (RandomAccessFile f = new RandomAccessFile(new File(data, "cats/1.db"), "rw")) {
			// In the SQLite file format the user version is a big-endian int at offset 60, which
			// writeInt writes. Setting it to 7 makes category 1 the only changed database.
			f.seek(60);
			f.writeInt(7);
		}
		SyncActivity a = sync();
		assertEquals("Drugs: 100%;", progress(a));
		assertEquals(7, localVersion("1"));
		assertEquals(1, localVersion("2"));
		BadgePropsLoader.Properties badges = BadgePropsLoader.getProperties(app);
		// Only the database fetched again gets the UPDATED badge.
		assertEquals(Status.UPDATED, badges.getBadgeStatus("1"));
		assertEquals(Status.NONE, badges.getBadgeStatus("2"));
	}

	@Test
	public void aLineWithoutStatusIsReadAndACutDownloadIsTriedAgain() throws Exception {
		setKey("K");
		sync();
		byte[] db = Files.readAllBytes(new File(data, "cats/1.db").toPath());
		// Port 0 lets the system choose a free loopback port.
		HttpServer cutting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger downloads = new AtomicInteger();
		cutting.createContext("/", ex -> {
			boolean file = ex.getRequestURI().getQuery().contains("type=cat");
			byte[] body = file ? db : "OK\nversion|7\ncat|1|7|1|2026-12-17\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			// The first file request writes only half the bytes, while the header promises all of
			// them, so the client gets a short body; later requests get the full file.
			ex.getResponseBody().write(body, 0, file && downloads.getAndIncrement() == 0 ? body.length / 2 : body.length);
			ex.close();
		});
		cutting.start();
		try {
			new SQLiteUpdatingDB("http://127.0.0.1:" + cutting.getAddress().getPort() + "/", UBActivity.getDataDir(app),
					"K", null, app, null).syncSQLiteDBs();
		} finally {
			cutting.stop(0);
		}
		// Two file requests mean the cut download was tried again once.
		assertEquals(2, downloads.get());
		// The full-length copy is left in the loading dir by this direct call.
		assertEquals(db.length, new File(UBActivity.getLoadingDir(UBActivity.getDataDir(app)) + "1.db").length());
	}

	@Test
	public void aStoppedServerFailsTheSync() {
		// The server is stopped before the activity starts its sync.
		server.stop();
		setKey("K");
		SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertTrue(waitFor(() -> status(a).equals(a.getString(R.string.sync_failed))));
		// The activity stays open to show the failure, and no statuses, syncing flag or database
		// file are left behind.
		assertFalse(a.isFinishing());
		assertTrue(statuses().isEmpty());
		assertEquals("false", PropsLoader.getProperties(app).getProperty(Property.syncing, null));
		assertFalse(new File(UBActivity.getDataDir(app), "1.db").exists());
	}

	@Test
	public void withoutAKeyTheSignInIsRefusedAndTheDialogPageAnswersTheHandler() {
		// No key was set, so the sign-in below is refused.
		SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
		((EditText) a.findViewById(R.id.sync_username_et)).setText("ann");
		((EditText) a.findViewById(R.id.sync_password_et)).setText("pw");
		a.findViewById(R.id.sync_sign_in_b).performClick();
		assertTrue(waitFor(() -> status(a).equals("The key could not be activated.")));
		assertFalse(PropsLoader.getProperties(app).containsCustomerKey());

		Object[] answer = new Object[1];
		Dialog dialog = new Dialog(a);
		SyncActivity.showSignInDialog(a, dialog, server.getBaseUrl() + "app/activate-key",
				new Handler(Looper.getMainLooper(), msg -> { answer[0] = msg.obj; return true; }));
		assertTrue(dialog.isShowing());
		// The dialog's WebView is the first child of its content view.
		WebView wv = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((SyncActivity.SignInBridge) shadowOf(wv).getJavascriptInterface("UBSignIn")).onSignInResult("{\"status\":\"0\"}");
		assertTrue(waitFor(() -> "{\"status\":\"0\"}".equals(answer[0])));
	}

	@Test
	public void appHeadersGoToOwnedHostsOnly() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ConcurrentHashMap<String, String> seen = new ConcurrentHashMap<String, String>();
		proxy.createContext("/", ex -> {
			// getFirst returns null for a missing header, which the concatenation turns into
			// "null".
			seen.put(ex.getRequestURI().getHost(), ex.getRequestHeaders().getFirst("ub-ck") + ","
					+ ex.getRequestHeaders().getFirst("ub-dk"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		proxy.start();
		// The JVM-wide proxy properties send plain HTTP requests through the recording server,
		// which then sees the absolute URI and can read its host. The properties are cleared in
		// finally.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			setKey("K");
			PalmHelper.setContext(app);
			Handler h = new Handler(Looper.getMainLooper());
			PalmHelper.getWebDataInThread("http://www.publisher-b.example/app/x", h);
			PalmHelper.getWebDataInThread("http://elsewhere.example/app/x", h);
			assertTrue(waitFor(() -> seen.size() == 2));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
		// The first host receives both headers, with the stored key first; the other host receives
		// neither.
		assertEquals("K,46", seen.get("www.publisher-b.example"));
		assertEquals("null,null", seen.get("elsewhere.example"));
	}
}
