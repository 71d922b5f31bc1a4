package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceUtil;
import com.wellario.util.DialogUtil;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * An AsyncTask that makes a Captira request in the background. A failure is shown through
 * {@link #showError(String)} on the main thread, while the target fragment is still attached.
 */
public abstract class ApiRequestAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final String TAG = ApiRequestAsyncTask.class.getSimpleName();

    private final Fragment mTargetFragment;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible on the
     * main thread.
     */
    private Exception mError;

    public ApiRequestAsyncTask(Fragment targetFragment)
    {
        mTargetFragment = targetFragment;
    }

    /**
     * Makes the request; runs in the background.
     */
    protected abstract Result performRequest(Params... params) throws IOException, CaptiraApiException,
        XPathExpressionException;

    @Override
    protected Result doInBackground(Params... params)
    {
        try
        {
            return performRequest(params);
        }
        catch(IOException e)
        {
            mError = e;
        }
        catch(CaptiraApiException e)
        {
            mError = e;
        }
        catch(XPathExpressionException e)
        {
            mError = e;
        }
        Log.e(TAG, "Captira request failed: " + mError);
        return null;
    }

    @Override
    protected void onPostExecute(Result result)
    {
        super.onPostExecute(result);
        Activity activity = mTargetFragment.getActivity();
        // The fragment may have been detached while the request ran; then no error is shown.
        if(mError != null && activity != null && mTargetFragment.isAdded())
        {
            showError(getErrorMessage(activity, mError));
        }
    }

    /**
     * Shows the error message of a failed request.
     */
    protected void showError(String errorMessage)
    {
        DialogUtil.showAlert(mTargetFragment.getActivity(), null, errorMessage);
    }

    private static String getErrorMessage(Activity activity, Exception error)
    {
        // Captira's own message is shown as it is.
        if(error instanceof CaptiraApiException)
        {
            return error.getMessage();
        }
        // An IOException while offline gets the no-network text; every other failure, XPath errors
        // included, gets the generic network error.
        if(error instanceof IOException && !DeviceUtil.isConnectedToInternet(activity))
        {
            return activity.getString(R.string.common_no_network);
        }
        return activity.getString(R.string.common_network_error);
    }
}
