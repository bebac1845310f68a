/*
 * Drives VisualTAPActivity.VisualTAPInit against local TrackingBackend servers under Robolectric
 * and checks its sequence: find the server URL, report trackInstall once, send logBootUp, and try
 * again 500 ms after a failure. Each test first resets the library's statics by reflection, sets
 * ANDROID_ID, and commits GALRIRO_serverURL before calling init. The library's steps are queued on
 * the looper behind its private static networkHandler, and tests advance that looper's clock with
 * shadowOf to run them and inspect what is scheduled next. Backends are kept in a list so tearDown
 * stops them all.
 */
package com.GALRIRO.VisualTAPSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import backend.TrackingBackend;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisualTAPActivityTest
{
	/**
	 * Every server made through backend() is listed here, so its port is freed even when an
	 * assertion fails.
	 */
	private final List<TrackingBackend> backends = new ArrayList<>();
	private Activity host;
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception
	{
		// The library runs once per process and keeps its state in statics: each test starts anew.
		Object[][] statics = {{"activity", null}, {"myFallbackURL", null}, {"isLogging", false}, {"isLogged", 0}, {"isInstalled", 0}, {"urlFound", false}};
		// getDeclaredField throws if a name no longer exists, failing every test in setUp.
		// isLogged and isInstalled are reset as ints, although their getters return booleans.
		for (Object[] entry : statics)
		{
			Field field = VisualTAPActivity.class.getDeclaredField((String) entry[0]);
			field.setAccessible(true);
			field.set(null, entry[1]);
		}
		host = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		settings = host.getSharedPreferences(host.getPackageName(), Activity.MODE_PRIVATE);
	}

	@After
	public void tearDown() throws Exception
	{
		for (TrackingBackend backend : backends)
		{
			backend.stop();
		}
		// activity is only non-null once init has run, and only then is the looper behind
		// networkHandler quit.
		if (VisualTAPActivity.activity != null)
		{
			networkLooper().quit();
		}
	}

	/**
	 * Reads the private static networkHandler. If it is still null, as before any init, getLooper
	 * throws a NullPointerException.
	 */
	private static Looper networkLooper() throws Exception
	{
		Field field = VisualTAPActivity.class.getDeclaredField("networkHandler");
		field.setAccessible(true);
		return ((Handler) field.get(null)).getLooper();
	}

	private TrackingBackend backend(int port, String announcedURL) throws Exception
	{
		TrackingBackend backend = new TrackingBackend(port, announcedURL);
		backends.add(backend);
		return backend;
	}

	private void start(String serverURL, String productID)
	{
		// commit() stores the URL synchronously, so it is in place before VisualTAPInit reads the
		// preferences.
		settings.edit().putString("GALRIRO_serverURL", serverURL).commit();
		VisualTAPActivity.VisualTAPInit(host, productID);
	}

	private static void runUntilLogged() throws Exception
	{
		// Runs at most 50 steps of 100 ms, 5 s of looper time, and stops as soon as isLogged is
		// true. It never fails on its own; the callers assert the outcome.
		for (int i = 0; i < 50 && !VisualTAPActivity.isLogged(); i++)
		{
			shadowOf(networkLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void assertTriedAgainAfter500ms() throws Exception
	{
		// idle() runs only the tasks already due, so the retry stays queued. For example, with an
		// uptime of 1000 ms the next task must be due at 1500.
		shadowOf(networkLooper()).idle();

		assertFalse(VisualTAPActivity.isInstalled());
		assertFalse(VisualTAPActivity.isLogging());
		// The default of 1 makes this fail when the key is absent: the library must have written
		// 0.
		assertEquals(0, settings.getInt("GALRIRO_logging", 1));
		assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 500), shadowOf(networkLooper()).getNextScheduledTaskTime());
	}

	private static List<String> commands(TrackingBackend backend)
	{
		List<String> commands = new ArrayList<>();
		for (Map<String, String> request : backend.requests)
		{
			// Only accepted reports are recorded, in the order they arrived, so a rejected report
			// shows up as a shorter list.
			commands.add(request.get("myCommand"));
		}
		return commands;
	}

	@Test
	public void firstStartFindsTheURLReportsTheInstallAndLogsTheStart() throws Exception
	{
		TrackingBackend backend = backend(0, null);
		start(backend.baseURL(), "product-1");
		runUntilLogged();

		assertTrue(VisualTAPActivity.urlFound());
		assertEquals(backend.baseURL(), settings.getString("GALRIRO_serverURL", null));
		assertEquals(1, settings.getInt("GALRIRO_urlfound", 0));
		assertEquals("device-1", settings.getString("GALRIRO_android_id", null));
		// This is the SHA-512 of the UTF-8 ANDROID_ID in hex, read as a positive BigInteger.
		// Leading zero digits drop out, so the string may be shorter than 128 characters.
		String userID = new BigInteger(1, MessageDigest.getInstance("SHA-512").digest("device-1".getBytes("UTF-8"))).toString(16);
		assertEquals(Arrays.asList("trackInstall", "logBootUp"), commands(backend));
		// trackInstall sends the product under appID and the hash under userID, while logBootUp
		// sends them as productID and user_ID.
		assertEquals("product-1", backend.requests.get(0).get("appID"));
		assertEquals(userID, backend.requests.get(0).get("userID"));
		assertEquals("product-1", backend.requests.get(1).get("productID"));
		assertEquals(userID, backend.requests.get(1).get("user_ID"));
		assertTrue(VisualTAPActivity.isInstalled());
		assertTrue(VisualTAPActivity.isLogged());
		assertFalse(VisualTAPActivity.isLogging());
	}

	@Test
	public void laterStartOnlyLogsTheStart() throws Exception
	{
		// A stored GALRIRO_isInstalled of 1 makes the library skip trackInstall.
		settings.edit().putInt("GALRIRO_isInstalled", 1).commit();
		TrackingBackend backend = backend(0, null);
		start(backend.baseURL(), "product-1");
		runUntilLogged();

		assertEquals(Arrays.asList("logBootUp"), commands(backend));
		assertTrue(VisualTAPActivity.isInstalled());
		assertTrue(VisualTAPActivity.isLogged());
	}

	@Test
	public void announcedBackendTakesTheReports() throws Exception
	{
		TrackingBackend announced = backend(0, null);
		TrackingBackend first = backend(0, announced.baseURL());
		start(first.baseURL(), "product-1");
		runUntilLogged();

		assertEquals(Arrays.asList(), commands(first));
		assertEquals(Arrays.asList("trackInstall", "logBootUp"), commands(announced));
		assertEquals(announced.baseURL(), settings.getString("GALRIRO_serverURL", null));
	}

	@Test
	public void announcedBackendThatFailsFallsBackToTheFirst() throws Exception
	{
		TrackingBackend other = backend(0, null);
		// Nothing is served under /moved/: getServerURL.php answers 404 there.
		TrackingBackend first = backend(0, other.baseURL() + "moved/");
		start(first.baseURL(), "product-1");
		runUntilLogged();

		assertEquals(Arrays.asList(), commands(other));
		assertEquals(Arrays.asList("trackInstall", "logBootUp"), commands(first));
		assertEquals(first.baseURL(), settings.getString("GALRIRO_serverURL", null));
		assertTrue(VisualTAPActivity.urlFound());
	}

	@Test
	public void rejectedReportIsTriedAgainAfter500ms() throws Exception
	{
		TrackingBackend backend = backend(0, null);
		// An empty product ID leaves appID empty, so the backend answers "missing field" and the
		// retry path runs.
		start(backend.baseURL(), "");
		// The URL is found first; the report follows 1 ms later.
		shadowOf(networkLooper()).idleFor(Duration.ofMillis(1));
		assertTriedAgainAfter500ms();
	}

	@Test
	public void serverURLAnsweredWithAnErrorOnAFirstRunIsTriedAgainAfter500ms() throws Exception
	{
		TrackingBackend backend = backend(0, null);
		// Nothing is served under /moved/: getServerURL.php answers 404 there.
		start(backend.baseURL() + "moved/", "product-1");
		assertTriedAgainAfter500ms();
	}

	@Test
	public void initReturnsWhileTheBackendHasNotAnswered() throws Exception
	{
		// The socket accepts connections but never answers, so the TLS handshake waits until the
		// socket is closed. Returning in under 1 s shows that init does not make the request on
		// the calling thread.
		try (ServerSocket silent = new ServerSocket(0))
		{
			// This backend never answers: its closing, 2 s later, ends the request.
			ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
			closer.schedule(() -> { silent.close(); return null; }, 2, TimeUnit.SECONDS);
			// shutdown() still runs the delayed close, because ScheduledThreadPoolExecutor by
			// default executes delayed tasks that were queued before shutdown.
			closer.shutdown();
			long started = System.nanoTime();
			start("https://localhost:" + silent.getLocalPort() + "/sdk_backend/", "product-1");

			assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(1));
		}
	}

	@Test
	public void unreachableBackendIsTriedAgainUntilItAnswers() throws Exception
	{
		int port;
		// Binding and closing a socket on port 0 yields a port with nothing listening, so the
		// first attempts are refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		start("https://localhost:" + port + "/sdk_backend/", "product-1");
		assertTriedAgainAfter500ms();
		// The retry queued for 500 ms later then reaches this backend on the same port.
		backend(port, null);
		runUntilLogged();
		assertTrue(VisualTAPActivity.isInstalled());
		assertTrue(VisualTAPActivity.isLogged());
	}

	@Test
	public void secondInitStartsNoSecondSequence() throws Exception
	{
		TrackingBackend backend = backend(0, null);
		start(backend.baseURL(), "product-1");
		// A second init while the first is still pending must change nothing: product-1 stays in
		// the reports, and the extra 2 s of idling produces no further requests.
		VisualTAPActivity.VisualTAPInit(host, "product-2");
		runUntilLogged();
		shadowOf(networkLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(Arrays.asList("trackInstall", "logBootUp"), commands(backend));
		assertEquals("product-1", backend.requests.get(1).get("productID"));
	}
}
