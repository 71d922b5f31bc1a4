package com.wellario.seattleclouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCAuthWebViewClientTest {
	private WebView mWebView;
	private final SCAuthWebViewClient mClient = new SCAuthWebViewClient();

	/**
	 * Records what the client does with the request instead of answering a real one; reuse decides
	 * what useHttpAuthUsernamePassword reports.
	 */
	private static class RecordingHandler extends HttpAuthHandler {
		final boolean reuse;
		String proceeded;
		boolean cancelled;

		RecordingHandler(boolean reuse) {
			this.reuse = reuse;
		}

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return reuse;
		}

		@Override
		public void proceed(String username, String password) {
			proceeded = username + ":" + password;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	@Before
	public void setUp() {
		// The credential map is static and outlives each test, so it is emptied here to keep one
		// test's stored login from answering another test's request.
		SCAuthWebViewClient.mHostsCredentials.clear();
		mWebView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void storedCredentialsAnswerTheHandlerAndAreForgottenWhenNotReusable() {
		SCAuthWebViewClient.setCredentialsForHost("ann", "secret", "example.test");
		RecordingHandler keep = new RecordingHandler(true);
		mClient.onReceivedHttpAuthRequest(mWebView, keep, "example.test", "realm");
		assertEquals("ann:secret", keep.proceeded);

		// A handler that refuses reuse still gets the stored login, but the client must then drop
		// that host's entry.
		RecordingHandler once = new RecordingHandler(false);
		mClient.onReceivedHttpAuthRequest(mWebView, once, "example.test", "realm");
		assertEquals("ann:secret", once.proceeded);
		assertNull(SCAuthWebViewClient.mHostsCredentials.get("example.test"));
		// Stored credentials answer the request without ever showing the login dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loginStoresWhatWasTypedAndReloads() {
		RecordingHandler handler = new RecordingHandler(true);
		mClient.onReceivedHttpAuthRequest(mWebView, handler, "intranet.test", "realm");
		// With nothing stored, the request is cancelled and the dialog asks instead; the reload
		// after login retries it.
		assertTrue(handler.cancelled);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log in to intranet.test", ((TextView) dialog.findViewById(R.id.web_login_dialog_hostname)).getText().toString());

		((EditText) dialog.findViewById(R.id.username)).setText("bob");
		((EditText) dialog.findViewById(R.id.password)).setText("pw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click work posted to the main thread before the assertions read its results.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("bob", SCAuthWebViewClient.mHostsCredentials.get("intranet.test").get("username"));
		assertEquals("pw", SCAuthWebViewClient.mHostsCredentials.get("intranet.test").get("password"));
		assertEquals(1, shadowOf(mWebView).getReloadInvocations());
	}

	@Test
	public void cancelClosesTheDialogAndStoresNothing() {
		mClient.onReceivedHttpAuthRequest(mWebView, new RecordingHandler(true), "intranet.test", "realm");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText("bob");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertTrue(SCAuthWebViewClient.mHostsCredentials.isEmpty());
		assertEquals(0, shadowOf(mWebView).getReloadInvocations());
	}

	@Test
	public void loginIsAskedForAgainAfterTheDialogWasDismissedWithBack() {
		mClient.onReceivedHttpAuthRequest(mWebView, new RecordingHandler(true), "intranet.test", "realm");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// Dismissing with Back must not stop a later request from opening a new dialog.
		mClient.onReceivedHttpAuthRequest(mWebView, new RecordingHandler(true), "intranet.test", "realm");
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		// Closes the second dialog so it does not linger after the test.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
