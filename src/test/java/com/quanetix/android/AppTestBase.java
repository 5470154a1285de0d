package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the local server on a copy of stubs/data and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected File data;
	protected StubServer server;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		data = Files.createTempDirectory("stubdata").toFile();
		copy(new File("stubs/data").toPath(), data.toPath());
		server = StubServer.start(data);
		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(Property.base_url, server.getBaseUrl());
		props.save(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	protected void setKey(String key) {
		PropsLoader.getProperties(app).setCustomerKey(app, key);
	}

	/** Runs the looper (its clock 50 ms a step) and waits, ten seconds at most, until cond holds. */
	protected boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs the sync screen as openSyncActivity starts it, until it finishes. */
	protected SyncActivity sync() {
		ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class,
				new Intent(app, SyncActivity.class)).setup();
		waitFor(() -> c.get().isFinishing());
		return c.get();
	}

	/** Syncs with key "K", then shows the home screen as a restored MainActivity does. */
	protected MainActivity syncedHome() {
		setKey("K");
		sync();
		Bundle saved = new Bundle();
		saved.putBoolean("beingDestroyed", true);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
				.setup(saved).get();
		waitFor(() -> m.catsView != null);
		return m;
	}
}
