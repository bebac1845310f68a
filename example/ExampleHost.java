/*
 * The host's part, under Robolectric: a plain Activity calls VisualTAPInit against the backend
 * stand-in in stubs/. Started by: mvn -B test -Dtest=ExampleHost [-Dproduct=…] [-DandroidId=…]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import backend.TrackingBackend;

import com.GALRIRO.VisualTAPSDK.VisualTAPActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * ShadowLog.stream = System.out sends android.util.Log output, as Robolectric shadows it, to
 * standard output, so the library's log lines print among the lines below.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The ANDROID_ID is stored before init so the library reads this value. -DandroidId
		// replaces the default "example-device"; the tests compare its SHA-512 hash with the
		// reported user ID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId", "example-device"));
		// Port 0 takes any free port, and a null announced URL makes getServerURL.php name this
		// backend itself.
		TrackingBackend backend = new TrackingBackend(0, null);
		// Committing GALRIRO_serverURL to the preferences named after the package before
		// VisualTAPInit points the library at the local backend rather than a remote one.
		activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).edit().putString("GALRIRO_serverURL", backend.baseURL()).commit();

		VisualTAPActivity.VisualTAPInit(activity, System.getProperty("product", "example-product"));
		// The library's requests run on its own thread: the host's time passes on both clocks.
		for (int i = 0; i < 100 && !VisualTAPActivity.isLogged(); i++)
		{
			// idleFor moves the paused main looper's clock on 100 ms, and the real sleep gives the
			// library's own thread time. The loop stops once logged, or after 100 passes (about 10
			// s).
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		// Nothing here is asserted, so after a timeout the run still prints whatever state was
		// reached.
		System.out.println("isInstalled() " + VisualTAPActivity.isInstalled());
		System.out.println("isLogged() " + VisualTAPActivity.isLogged());
		System.out.println("isLogging() " + VisualTAPActivity.isLogging());
		System.out.println("urlFound() " + VisualTAPActivity.urlFound());
		for (Map.Entry<String, ?> entry : activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).getAll().entrySet())
		{
			System.out.println("preference " + entry.getKey() + " = " + entry.getValue());
		}
		System.out.println("recorded " + backend.requests);
		backend.stop();
	}
}
