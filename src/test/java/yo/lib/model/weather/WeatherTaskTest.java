/*
 * Runs WeatherTask against a file server rooted in a temporary folder and checks loading into the
 * WeatherManager cache and the database. It also checks that tasks for the same key share one
 * load, that fresh cache entries are used without a load, and how missing network, server errors
 * and timeouts end a task. serve() puts JSON where the tests' requests fetch it. task() builds a
 * current request for provider yrno, which is the key cached() reads back.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loopers;
import rs.lib.RsSystem;
import server.StaticFileServer;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class WeatherTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StaticFileServer server;

	@Before
	public void setUp() throws Exception {
		RsSystem.init(RuntimeEnvironment.getApplication());
		server = new StaticFileServer(folder.getRoot(), 0);
		server.becomeProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void serve(String locationId, String json) throws Exception {
		// Stored as weather/current/<id>.json under the served folder; mkdirs is needed because
		// the folder starts empty.
		File file = new File(folder.getRoot(), "weather/current/" + locationId + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static WeatherTask task(String locationId) {
		WeatherRequest request = new WeatherRequest(locationId, "current");
		// The provider is fixed, so the cache key is (id, "current", "yrno").
		request.providerId = "yrno";
		return new WeatherTask(request);
	}

	private static WeatherTask run(WeatherTask task) {
		task.start();
		// Runs the loopers until the task finishes, then returns it for chained checks.
		Loopers.runUntil(task::isFinished);
		return task;
	}

	private static WeatherCacheEntity cached(String locationId) {
		return WeatherManager.geti().getCache().getEntity(locationId, "current", "yrno", false);
	}

	@Test
	public void weatherLoadsFromTheServerIntoCacheAndDatabase() throws Exception {
		serve("101", "{temperature: 12}");
		assertTrue(run(task("101")).isSuccess());
		assertEquals(12, cached("101").getJson().getInt("temperature"));
		assertFalse(cached("101").isExpired());
		// The same weather is also written to the database under the same key.
		assertEquals(12, WeatherDatabaseHolder.geti().getEntity("101", "current", "yrno").getJson().getInt("temperature"));
	}

	@Test
	public void secondTaskForTheSameKeyWaitsOnTheFirst() throws Exception {
		serve("102", "{temperature: 5}");
		WeatherTask first = task("102");
		WeatherTask second = task("102");
		WeatherTask cancelled = task("102");
		// All three start before any of them finishes, so the second and third find the first
		// one's load.
		first.start();
		second.start();
		cancelled.start();
		// a waiter that gives up leaves the shared load to the others
		cancelled.cancel();
		Loopers.runUntil(() -> first.isFinished() && second.isFinished());
		assertTrue(first.isSuccess());
		assertTrue(second.isSuccess());
		// Only the first task owns a load; the second finished by waiting on it.
		assertNotNull(first.getLoadTask());
		assertNull(second.getLoadTask());
		// Once done, the manager no longer lists a task for the key.
		assertNull(WeatherManager.geti().findWeatherTask("102", "current", "yrno"));
	}

	@Test
	public void freshWeatherComesFromTheCacheAndExpiredWeatherReloads() throws Exception {
		serve("103", "{temperature: 20}");
		WeatherCacheEntity entity = new WeatherCacheEntity("103", "current", "yrno");
		// Stamped now, the entry is fresh.
		entity.setJson(new JSONObject("{temperature: 1}"), System.currentTimeMillis());
		WeatherManager.geti().getCache().putEntity(entity);
		WeatherTask fresh = task("103");
		fresh.start();
		// The task succeeds at once without running the loopers, and the cached 1 stays instead of
		// the server's 20.
		assertTrue(fresh.isSuccess());
		assertEquals(1, cached("103").getJson().getInt("temperature"));

		// Stamped 21 minutes earlier (21 × 60 × 1000 = 1,260,000 ms), the entry counts as expired,
		// so the task loads and caches 20.
		entity.setJson(new JSONObject("{temperature: 1}"), System.currentTimeMillis() - 21 * 60 * 1000);
		WeatherTask expired = run(task("103"));
		assertNotNull(expired.getLoadTask());
		assertEquals(20, cached("103").getJson().getInt("temperature"));
	}

	@Test
	public void noConnectionServerErrorAndTimeoutEndTheTask() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// The network info is kept so it can be restored; with none active, the task ends with
		// noConnection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("noConnection", run(task("104")).getError().getId());
		shadowOf(cm).setActiveNetworkInfo(connected);

		// Nothing is served for 105, so the server answers 404; the task ends with "error" and the
		// cache entity keeps the error.
		WeatherTask missing = run(task("105"));
		assertEquals("error", missing.getError().getId());
		assertNotNull(cached("105").getError());

		// a server that takes the request and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// Points the proxy at a socket that never accepts or answers, and the try block closes
			// it afterwards.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			WeatherTask slow = task("106");
			// 1000 ms, matched by the idle below.
			slow.setTimeoutMs(1000);
			slow.start();
			// Waits until the load has started, so the timeout has a running load to cancel.
			Loopers.runUntil(() -> slow.getLoadTask() != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// The timeout cancels both the task and its load, and removes the task from the
			// manager.
			assertTrue(slow.isCancelled());
			assertTrue(slow.getLoadTask().isCancelled());
			assertNull(WeatherManager.geti().findWeatherTask("106", "current", "yrno"));
		}
	}
}
