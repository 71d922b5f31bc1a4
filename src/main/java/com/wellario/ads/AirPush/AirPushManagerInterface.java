package com.wellario.ads.AirPush;

public interface AirPushManagerInterface
{
    /**
     * Tries to preload an offer asynchronously.
     */
    public void preload();

    /**
     * Displays the offer if it was successfully loaded.
     * @return Returns true if an offer was shown otherwise false.
     */
    public boolean show();

    /**
     * Cancels all async operations (e.g. preloading, network requests etc.).
     */
    public void abort();
}
