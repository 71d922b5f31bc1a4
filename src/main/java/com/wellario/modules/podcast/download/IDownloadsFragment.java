/*
 * Declares one callback that tells a downloads page whether it is active.
 */
package com.wellario.modules.podcast.download;

public interface IDownloadsFragment {
    void onActiveChanged(boolean isActive);
}
