/*
 * Answers HTTP authentication challenges from a WebView with per-host username and password pairs
 * kept in a static map shared by every instance. Pairs come either from setCredentialsForHost or
 * from a login dialog. When a challenge arrives for a host with no stored pair, the request is
 * handed to the default handling and the dialog is shown; saving the dialog stores the pair and
 * reloads the page, so the repeated challenge finds it.
 */
package com.wellario.seattleclouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class SCAuthWebViewClient extends WebViewClient {
	
	/**
	 * Keyed by the bare host name, as returned by Uri.getHost, with each value holding exactly the
	 * keys "username" and "password".
	 */
	public static HashMap<String,HashMap<String,String>> mHostsCredentials = new HashMap<String, HashMap<String,String>>();
	/**
	 * Keeps a second dialog from opening while one is still up, for example when several resources
	 * on a page are challenged at once; every way of closing the dialog sets it back to false.
	 */
	private static Boolean isAuthDialogShown = false;
	
	/**
	 * Call this method for pregenerated logins
	 */
	public static void setCredentialsForHost(String username, String password, String hostname) {
		HashMap<String, String> credential = new HashMap<String, String>();
		credential.put("username", username);
		credential.put("password", password);
		mHostsCredentials.put(hostname, credential);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		
		// The scheme is added only so Uri can parse the host; "example.com:8080" yields
		// "example.com", so the lookup ignores ports.
		final Uri uri = Uri.parse("http://" + host);
		
		// Do we have stored credentials for this host
		HashMap<String, String> credential = mHostsCredentials.get(uri.getHost());
		
		if (credential == null) {
			
			// Show login dialog
			final String hostname = uri.getHost();
			
			if (isAuthDialogShown == false) {
				final Context context = view.getContext();
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Passing the WebView as parent without attaching lets the layout's root
		        // parameters resolve.
		        final View dialogView = inflater.inflate(R.layout.dialog_webview_auth, view, false);
		        
		        // Set hostname into dialog             
		        TextView hostName = (TextView) dialogView.findViewById(R.id.web_login_dialog_hostname);
		        hostName.setText(String.format(context.getResources().getString(R.string.web_view_auth_dialog_host), hostname));
		
		        builder.setView(dialogView)
		               .setPositiveButton(R.string.web_view_auth_dialog_login, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	  isAuthDialogShown = false;
		                	  
		                	  // store credentials
		                	  EditText username = (EditText) dialogView.findViewById(R.id.username);
		                	  EditText password = (EditText) dialogView.findViewById(R.id.password);
		                	  
		                	  HashMap<String, String> credential = new HashMap<String, String>();
		                	  credential.put("username", username.getText().toString());
		                	  credential.put("password", password.getText().toString());
		                	  
		                	  mHostsCredentials.put(hostname, credential);
		                	  // Reloading triggers a fresh challenge, which now takes the
		                	  // stored-credentials branch.
		                	  view.reload();
		                   }
		               })
		               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   isAuthDialogShown = false;
		                	   dialog.cancel();
		                   }
		               })
		               .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                   @Override
		                   public void onCancel(DialogInterface dialog) {
		                	   // dismissed with the back key or a tap outside it
		                	   isAuthDialogShown = false;
		                   }
		               });
		      
		        builder.create().show();
		        
		        // Set after show because show returns at once without waiting for the user.
		        isAuthDialogShown = true;
			}
	        
			// The default WebViewClient handling cancels the request, so the page fails until the
			// reload.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			
		} else {
			handler.proceed(credential.get("username"), credential.get("password"));
			// When the handler says the stored credentials are not fit to use, the entry is
			// dropped so the next challenge for this host shows the dialog again.
			if (!handler.useHttpAuthUsernamePassword()) {
				mHostsCredentials.remove(uri.getHost());
			}
		}
	}

}
