package com.wellario.modules.bailbonds;

/**
 * An error reported by the Captira server; the message is the server's.
 */
public class CaptiraApiException extends Exception
{
    /**
     * ApiRequestAsyncTask shows this message to the user unchanged.
     */
    public CaptiraApiException(String message)
    {
        super(message);
    }
}
