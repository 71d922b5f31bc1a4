package com.wellario.modules.podcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.wellario.modules.podcast.download.PodcastDownloadService;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.seattleclouds.SCFragmentHelper;

import java.util.Collections;

/**
 * Shows one podcast item with Play (the device's player) and Download (PodcastDownloadService).
 */
public class PodcastItemInfoFragment extends SCFragment {
	public static final String ARG_PODCAST_ITEM = "ARG_PODCAST_ITEM";

	private PodcastItem mItem;
	private Button mDownloadButton;
	private PodcastDownloadService mDownloadService;
	private boolean mIsBound;

	/**
	 * mDownloadService is set only while connected; the Download button stays disabled otherwise.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = ((PodcastDownloadService.LocalBinder) service).getService();
			updateDownloadButton();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
			updateDownloadButton();
		}
	};

	/**
	 * The broadcast names no item, so any download change refreshes this button.
	 */
	private final BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDownloadButton();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments mItem stays null: the page shows its empty layout and binds no
			// service.
			mItem = (PodcastItem) getArguments().getSerializable(ARG_PODCAST_ITEM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_podcast_item_info, container, false);
		mDownloadButton = (Button) view.findViewById(R.id.download);
		if (mItem == null) {
			return view;
		}
		((TextView) view.findViewById(R.id.textView)).setText(mItem.title);
		((TextView) view.findViewById(R.id.detailTextView)).setText(mItem.getFormattedDate(getActivity()));
		if (mItem.description != null) {
			((TextView) view.findViewById(R.id.descriptionTextView)).setText(Html.fromHtml(mItem.description));
		}
		view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PodcastUtil.showPodcastPlayer(getActivity(), mItem);
			}
		});
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDownloadService != null) {
					// The service skips items already being downloaded, so a repeated tap starts
					// no second download.
					mDownloadService.downloadItems(Collections.singletonList(mItem));
				}
			}
		});
		// Disabled here, as the service isn't connected yet.
		updateDownloadButton();

		// Bound only when there is an item; mIsBound lets onDestroyView undo exactly this, as
		// unbinding a connection that was never bound throws.
		getActivity().bindService(new Intent(getActivity(), PodcastDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadChangedReceiver,
				new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));
		return view;
	}

	@Override
	public void onDestroyView() {
		if (mIsBound) {
			// A recreated view binds and registers again in onCreateView.
			getActivity().unbindService(mConnection);
			mIsBound = false;
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadChangedReceiver);
		}
		super.onDestroyView();
	}

	@Override
	public void onActiveChanged(boolean isActive) {
		super.onActiveChanged(isActive);
		SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
		// The item's title replaces the page's default title only
		if (isActive && mItem != null && activity != null && activity.getSupportActionBar() != null
				&& App.appName.equalsIgnoreCase(String.valueOf(activity.getSupportActionBar().getTitle()))) {
			SCFragmentHelper.setActionBarTitle(this, mItem.title);
		}
	}

	/**
	 * Download is offered while the item is neither downloaded nor being downloaded.
	 */
	private void updateDownloadButton() {
		// Reached only after onCreateView set mDownloadButton: the callbacks that call it are
		// registered there.
		mDownloadButton.setEnabled(mItem != null && mDownloadService != null && !mItem.isDownloaded()
				&& !mDownloadService.isDownloading(mItem));
	}
}
