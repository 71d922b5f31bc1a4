/*
 * Activity with no members of its own; all its behavior comes from SCPageFragmentActivity.
 */
package com.wellario.modules.podcast.download;

import com.wellario.seattleclouds.SCPageFragmentActivity;

public class PodcastDownloadsActivity extends SCPageFragmentActivity {
}
