package com.wellario.seattleclouds;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.wellario.modules.podcast.download.PodcastDownloadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens one page as the app does, under Robolectric, and prints its title and texts.
 * Arguments: the page's fragment class, then KEY=value (a string) or KEY[]=a,b (a string list).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** The download service the pages bind to: Robolectric does not create bound services, the host does */
	public static PodcastDownloadService downloadService;

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader: the arguments travel as a system property
		System.setProperty("start.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Exit status 1 tells a calling script that the test failed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// When the test runs directly rather than through main, the property is unset and split
		// throws a NullPointerException.
		String[] startArgs = System.getProperty("start.args").split("\n");
		Bundle args = new Bundle();
		// The first argument names the fragment class; all the others become the page's arguments.
		for (String arg : Arrays.asList(startArgs).subList(1, startArgs.length)) {
			// An argument without '=' makes indexOf return -1, and substring throws. The key ends
			// at the first '=', so a value may itself contain '='.
			String key = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(arg.indexOf('=') + 1);
			if (key.endsWith("[]")) {
				// "tags[]=a,b" stores the list [a, b] under "tags". split drops trailing empty
				// strings, so "a,," gives [a], while an empty value gives [""].
				args.putStringArrayList(key.substring(0, key.length() - 2), new ArrayList<>(Arrays.asList(value.split(","))));
			} else {
				args.putString(key, value);
			}
		}
		SCPageFragmentActivity activity = open(new FragmentInfo(startArgs[0], args));
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		printTexts(activity.getWindow().getDecorView());
	}

	/**
	 * Starts SCPageFragmentActivity with the page, as App.showPage does, and waits for its background work.
	 */
	public static SCPageFragmentActivity open(FragmentInfo fragmentInfo) throws InterruptedException {
		// The binder is registered on the application's shadow, so a new application, as between
		// tests, needs a new service.
		if (downloadService == null || downloadService.getApplication() != RuntimeEnvironment.getApplication()) {
			downloadService = Robolectric.buildService(PodcastDownloadService.class).create().get();
			// From here on, bindService calls for this component connect to this instance.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), PodcastDownloadService.class), downloadService.onBind(null));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCPageFragmentActivity.class);
		intent.putExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO, fragmentInfo);
		// setup() takes the activity through create, start, resume and visible before the wait
		// begins.
		ActivityController<SCPageFragmentActivity> controller = Robolectric.buildActivity(SCPageFragmentActivity.class, intent).setup();
		waitForBackgroundWork();
		return controller.get();
	}

	/**
	 * Runs the main looper until the AsyncTask pool has been idle for a while (10 s at most).
	 */
	public static void waitForBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		// At most 100 rounds of about 100 ms each, so 10 s. The loop stops after 3 quiet rounds in
		// a row, which takes at least about 300 ms.
		for (int i = 0; i < 100 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A busy round resets the count, because results run on the main looper may start new
			// tasks.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(100);
		}
		// Runs results posted during the last sleep, or still pending when the time limit ended
		// the loop.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
