/*
 * Lets a defendant record a check-in by taking a fresh camera photo and getting a GPS fix, then
 * uploading both. When the view is created, location updates start along with a timeout timer, and
 * the listener keeps the most accurate recent fix in mBestLocation. Tapping the photo opens the
 * camera, which writes to a temp file that ProcessPhotoAsyncTask scales into mPhotoBitmap. Tapping
 * check-in runs a chain of freshness and validity checks, then CaptiraCheckinAsyncTask stops
 * location updates and uploads the photo as a Base64 JPEG. The listener, the timer, the geocoder
 * callback and both tasks share the flags mLocationFound, mStartedCheckInProcess and
 * mGeocodingInProgress.
 */
package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellario.location.AsyncGeocoder;
import com.wellario.location.SimpleLocationManager;
import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.modules.bailbonds.model.CaptiraCheckIn;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.util.AsyncTaskListener;
import com.wellario.util.DateUtil;
import com.wellario.util.DialogUtil;
import com.wellario.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

/**
 * Page that lets the defendant make a check-in from within the app
 */
public class DefendantCheckinFragment extends SCFragment {
    private static final String TAG = DefendantCheckinFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The id of the scheduled check-in for which this fragment was started.
     */
    public static final String ARG_CHECK_IN_ID = "ARG_CHECK_IN_ID";

    /**
     * Passed as both the maximum width and the maximum height when the camera file is scaled.
     */
    private static final int PHOTO_SIZE = 512; // the desired image width and height in pixels
    /** Max age in milliseconds of the photo before sending a check-in */
    private static final int PHOTO_MAX_AGE = 5 * 60 * 1000;
    /** Max age in milliseconds of the location before sending a check-in */
    private static final int LOCATION_MAX_AGE = 60 * 1000;
    /**
     * Matched in onActivityResult to recognise the camera's result.
     */
    private static final int REQUEST_CODE_CAMERA = 1001;
    /**
     * If no fix reaches DESIRED_ACCURACY within this time, the timer shows whatever best location
     * was kept, or a failure message.
     */
    private static final int LOCATING_TIMEOUT = 20; // in seconds
    /** Minimal accuracy in meters of the location before showing it*/
    private static final float DESIRED_ACCURACY = 20;

    /** The check-in id of the scheduled check-in that we are uploading. If null - the check-in is unscheduled, initiated by user */
    private String mScheduledCheckInId;
    private View mContentView;
    private View mProgressView;
    private View mLocationProgressView;
    private ImageView mPhotoView;
    private TextView mLocationText;
    /**
     * Set in onAttach. The camera writes into it and ProcessPhotoAsyncTask reads it back; the name
     * is fixed, so each new photo replaces the last one.
     */
    private File mTempPhotoFile;
    /**
     * Assigned inside ProcessPhotoAsyncTask.doInBackground, then read by checkIn and by the upload
     * task. It is recycled in onDestroy.
     */
    private Bitmap mPhotoBitmap;
    /**
     * Records when processing finished, not when the shutter fired. checkIn compares it against
     * PHOTO_MAX_AGE.
     */
    private long mPhotoTimestamp;

    /**
     * Only replaced by fixes that pass the age and accuracy rule in the location listener. When
     * mLocationFound is true, this field is non-null.
     */
    private Location mBestLocation;
    /**
     * Counts the callbacks that got past the early return, whether or not the fix was kept.
     */
    private int mTotalMeasurements;

    private SimpleLocationManager mLocationManager;
    /**
     * Nothing resets this to false once showLocationFound sets it, so after a retry checkIn relies
     * on the LOCATION_MAX_AGE check of mBestLocation instead.
     */
    private boolean mLocationFound = false;

    /**
     * Single thread that only runs the locating timeout. Its task hops back to the UI thread
     * before touching views.
     */
    private ScheduledThreadPoolExecutor mLocatingTimeoutExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> mLocatingTimeoutFuture = null;

    /**
     * While true, the location listener ignores updates, so the location being uploaded cannot
     * change. It is reset when the upload fails or returns no result.
     */
    private boolean mStartedCheckInProcess = false;

    /**
     * Decides the race between the geocoder's address and the 1500 ms coordinate fallback in
     * showLocationFound.
     */
    private boolean mGeocodingInProgress = false;
    private AsyncGeocoder mGeocoder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the policy that determined what to do with any previously submitted, delayed tasks when this executor is shut down. 
        mLocatingTimeoutExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false); // do not execute delayed tasks
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // File for the camera to save the image into
        File photosDir = activity.getExternalFilesDir(null);
        photosDir.mkdirs();
        // The camera later receives this path through EXTRA_OUTPUT.
        mTempPhotoFile = new File(photosDir, "checkin.jpg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bail_bonds_defendant_checkin, container, false);

        Bundle params = getArguments();
        if (params != null) {
            // If there are no arguments, the id stays null and the check-in is treated as
            // unscheduled.
            mScheduledCheckInId = params.getString(ARG_CHECK_IN_ID);
        }

        mPhotoView = (ImageView) v.findViewById(R.id.photo);
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        v.findViewById(R.id.check_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });

        mContentView = v.findViewById(R.id.content);
        mProgressView = v.findViewById(R.id.progress);
        mLocationProgressView = v.findViewById(R.id.location_progress);
        mLocationText = (TextView) v.findViewById(R.id.location);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here instead of in onCreateView because the listener and the timer write into
        // views that must already exist.
        startUpdatingLocation();
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (active) {
            SCFragmentHelper.setActionBarTitle(this, mScheduledCheckInId != null ? getString(R.string.bail_bonds_record_check_in_title) : getString(R.string.bail_bonds_record_check_in_title_unscheduled));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The data intent is not read, because the camera was told to write the image
                // straight to mTempPhotoFile.
                new ProcessPhotoAsyncTask().execute();
            } //else: the user canceled taking the photo.
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the listener and the timeout once the views are gone, so that neither of them
        // updates a destroyed layout.
        stopUpdatingLocation("onDestroy");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPhotoBitmap != null) {
            mPhotoBitmap.recycle();
        }

        // Because of the policy set in onCreate, a timeout still pending at shutdown is dropped
        // rather than run.
        mLocatingTimeoutExecutor.shutdown();
    }

    private void startCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT, the camera stores the full image in the file instead of returning
            // it in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No camera app is available to take the photo
            Toast.makeText(getActivity(), R.string.feature_cant_take_photos, Toast.LENGTH_LONG).show();
            // With no camera app the check-in cannot be completed, so the page is closed after the
            // toast.
            App.closePage(this);
        }
    }

    /**
     * Checks run in order and the first one that fails shows its alert and stops the check-in. For
     * example, a photo processed 6 minutes ago gives 360000 > 300000 ms and reports "too old"
     * before location is even looked at. The check on mLocationFound comes before
     * mBestLocation.getTime(), which guarantees mBestLocation is non-null at that point.
     */
    private void checkIn() {
        if (mPhotoBitmap == null) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_no_photo));
        } else if (System.currentTimeMillis() - mPhotoTimestamp > PHOTO_MAX_AGE) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_photo_too_old));
        } else if (!mLocationFound) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_no_location));
        } else if ((System.currentTimeMillis() - mBestLocation.getTime() > LOCATION_MAX_AGE)) {
            DialogUtil.showAlert(getActivity(), null, getString(R.string.bail_bonds_record_check_in_location_too_old));
        } else if (!BBUtils.isValidLocation(getActivity(), mBestLocation)) {
            // An invalid location is final for this page: both OK and cancel close it rather than
            // letting the user retry.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.bail_bonds_location_invalid)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.closePage(DefendantCheckinFragment.this);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            App.closePage(DefendantCheckinFragment.this);
                        }
                    })
                    .show();
        } else {
            new CaptiraCheckinAsyncTask(this).execute();
        }
    }

    /**
     * Wraps the upload. onPreExecute freezes the location, performRequest sends it, and
     * onPostExecute either closes the page or restores it for a retry.
     */
    private class CaptiraCheckinAsyncTask extends ApiRequestAsyncTask<String, Void, String> {
        public CaptiraCheckinAsyncTask(Fragment targetFragment) {
            super(targetFragment);
        }

        @Override
        protected void onPreExecute() {
            // Stopping updates and setting the flag together keep mBestLocation fixed at the value
            // that checkIn validated, even if a callback is already on its way.
            stopUpdatingLocation("Started check-in");
            setUiInProgress(true);
            mStartedCheckInProcess = true;
            super.onPreExecute();
        }

        @Override
        protected String performRequest(String... params) throws IOException, CaptiraApiException, XPathExpressionException {
            // If the fragment has been detached, this returns null, and onPostExecute handles that
            // by silently restoring the form.
            Context context = DefendantCheckinFragment.this.getActivity();
            if (context != null) {
                ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
                // The bitmap, already scaled to at most PHOTO_SIZE, is JPEG-compressed at quality
                // 90. NO_WRAP keeps the Base64 text free of line breaks.
                mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, photoStream);
                byte[] photoBytes = photoStream.toByteArray();

                boolean checkInResult = CaptiraApi.getInstance(context).checkIn(mScheduledCheckInId, new BBLocation(mBestLocation), Base64.encodeToString(photoBytes, Base64.NO_WRAP));

                if (checkInResult) {
                    CaptiraCheckIn checkIn = BBUtils.getCaptiraInfo(context).getCheckIn();
                    // After a successful upload, a stored check-in dated today is cleared, the
                    // last update date is reset to the epoch, and the info is persisted. A stored
                    // check-in from another day is left alone.
                    if (checkIn != null && DateUtil.isSameDay(new Date(), checkIn.getDate())) {
                        // Remove todays(may be expired) check-in.
                        BBUtils.getCaptiraInfo(context).setCheckIn(null);
                        BBUtils.getCaptiraInfo(context).setLastUpdateDate(new Date(0));
                        BBUtils.persistCaptiraInfo(context);
                    }
                }

                // The boolean becomes a string so that null can separately mean "no context".
                return checkInResult ? "ok" : "fail";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (DefendantCheckinFragment.this.getActivity() != null) {
                if (result != null) {
                    if (result.equals("ok")) {
                        Toast.makeText(DefendantCheckinFragment.this.getActivity(), R.string.bail_bonds_record_check_in_success, Toast.LENGTH_SHORT).show();
                        App.closePage(DefendantCheckinFragment.this);
                    } else {
                        setUiInProgress(false);
                        showError(DefendantCheckinFragment.this.getString(R.string.bail_bonds_record_check_in_failed));
                        // the page stays for a retry, which needs a fresh location again
                        mStartedCheckInProcess = false;
                        startUpdatingLocation();
                    }
                } else {
                    setUiInProgress(false);
                    mStartedCheckInProcess = false;
                    startUpdatingLocation();
                }
            }
        }

        @Override
        protected void showError(String errorMessage) {
            DialogUtil.showAlert(DefendantCheckinFragment.this.getActivity(), null, errorMessage);
        }
    }

    /**
     * Scales the temporary photo for display and upload.
     */
    private class ProcessPhotoAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns "ok", "no_photo" when the camera left no file, an error text when scaling fails,
         * or null when detached. The orientation is corrected only after scaling succeeded. A
         * failed scale leaves mPhotoBitmap null, so checkIn will report that no photo exists.
         */
        @Override
        protected String doInBackground(Void... params) {
            Context context = getActivity();
            if (context == null) {
                return null;
            }

            if (mTempPhotoFile.exists()) {
                mPhotoBitmap = ImageUtil.getScaledExternalBitmap(mTempPhotoFile.getAbsolutePath(), PHOTO_SIZE, PHOTO_SIZE, false);
                if (mPhotoBitmap != null) {
                    mPhotoBitmap = ImageUtil.correctImageOrientation(mTempPhotoFile.getAbsolutePath(), mPhotoBitmap);
                }
            } else {
                return "no_photo";
            }

            if (mPhotoBitmap != null) {
                // The timestamp is taken only on success, so it always belongs to the bitmap
                // currently held.
                mPhotoTimestamp = System.currentTimeMillis();
            }

            return mPhotoBitmap != null ? "ok" : "Error converting photo";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any result other than "ok", including "no_photo", is shown unchanged in a toast.
            if (getActivity() != null && result != null) {
                if (result.equals("ok")) {
                    mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mPhotoView.setImageBitmap(mPhotoBitmap);
                } else {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Swaps the whole form for the progress view, so the check-in button cannot be pressed again
     * during an upload.
     */
    private void setUiInProgress(boolean inProgress) {
        mProgressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    private void startUpdatingLocation() {
        if (getActivity() == null) {
            return;
        }

        // The timeout is armed before the manager starts, so the 20 seconds count from the moment
        // updates are requested.
        startLocatingTimeoutTimer();

        mLocationManager = new SimpleLocationManager(getActivity(), new SimpleLocationManager.BestLocationEstimateListenerAdapter(false) {
            @Override
            public void onBestLocationEstimateChanged(Location newLocation) {
                super.onBestLocationEstimateChanged(newLocation);
                if (getActivity() == null || mStartedCheckInProcess) {
                    return;
                }

                // A fix is kept only if it is at most 5 s old and no more than 0.5 m less accurate
                // than the current best. With a best of 30 m, a 2 s old fix at 30.4 m is kept
                // (30.4 ≤ 30.5), one at 31 m is dropped, and any fix 6 s old is dropped.
                mTotalMeasurements++;

                /** Max age in ms of a new location for it to be considered */
                long AGE_TO_REPLACE = 5000;
                /** Tolerance in meters within which a new location may replace mBestLocation */
                float MIN_ACCURACY_IMPROVEMENT = 0.5f;

                if (System.currentTimeMillis() - newLocation.getTime() <= AGE_TO_REPLACE && // remember only the relatively new locations
                        (mBestLocation == null || newLocation.getAccuracy() <= mBestLocation.getAccuracy() + MIN_ACCURACY_IMPROVEMENT)) { // Keep the previous mBestLocation if the new one is noticeably less accurate
                    mBestLocation = newLocation;

                    // At 20 m or better the result is shown at once and the timeout is cancelled.
                    // Weaker fixes wait for the timer unless a location is already on screen.
                    if (newLocation.getAccuracy() <= DESIRED_ACCURACY) {
                        // Found a good-enough location. Don't wait for a better one and show it immediately.
                        showLocationFound();
                        stopLocatingTimeoutTimer();
                    } else if (mLocationFound) {
                        // Update the location text if the mLocationFound is already showing, so that the best achieved coordinates are shown to user
                        showLocationFound();
                    }
                }
            }
        });

        mLocationManager
                .setMinTime(2000)
                .setNotifiesLastKnownLocation(false)
                .startUpdatingLocation();
    }

    /**
     * The null check lets this run twice harmlessly, for example when the check-in starts and
     * later again in onDestroyView.
     */
    private void stopUpdatingLocation(String reason) {
        stopLocatingTimeoutTimer();
        if (mLocationManager != null) {
            mLocationManager.stopUpdatingLocation();
            mLocationManager = null;
        }
    }

    private void startLocatingTimeoutTimer() {
        // Cancels any earlier timeout, so only one is ever pending.
        stopLocatingTimeoutTimer();

        mLocatingTimeoutFuture = mLocatingTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The activity is checked once on the executor thread and again on the UI thread,
                // because the fragment can detach in between. The timeout never stops the location
                // manager, so a later good fix can still replace the result.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (mBestLocation != null) {
                                    showLocationFound();
                                } else {
                                    showLocationNotFound();
                                }
                                mLocatingTimeoutFuture = null;
                            }
                        }
                    });
                }
            }
        }, LOCATING_TIMEOUT, TimeUnit.SECONDS);
    }

    private void stopLocatingTimeoutTimer() {
        if (mLocatingTimeoutFuture != null) {
            // Passing false means a run that has already started is not interrupted; such a run
            // only posts work to the UI thread.
            mLocatingTimeoutFuture.cancel(false);
            mLocatingTimeoutFuture = null;
        }
    }

    /**
     * Sets the found flag and starts a reverse geocode of mBestLocation, creating the geocoder
     * once and reusing it. If no address has arrived after 1500 ms, raw latitude and longitude are
     * shown, separated by a comma. A null geocoder result leaves mGeocodingInProgress true, so the
     * fallback still clears the progress view.
     */
    private void showLocationFound() {
        if (getActivity() != null) {
            mLocationFound = true;
            if (mGeocoder == null) {
                mGeocoder = new AsyncGeocoder(getActivity(), new AsyncTaskListener() {
                    @Override
                    public void asyncTaskFinished(Object result) {
                        if (result != null) {
                            mGeocodingInProgress = false;
                            mLocationText.setText((String) result);
                            mLocationProgressView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            mGeocodingInProgress = true; // needed to ensure that if geocoding fails - we still switch out of the progress state in the timer below
            mGeocoder.getAddress(mBestLocation);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && mGeocodingInProgress) { // Check if mGeocodingInProgress == true ensures that the geocoded address has not arrived yet
                        mGeocodingInProgress = false;
                        mLocationText.setText(mBestLocation.getLatitude() + ", " + mBestLocation.getLongitude());
                        mLocationProgressView.setVisibility(View.INVISIBLE);
                    }
                }
            }, 1500);
        }
    }

    /**
     * Reached only from the timer when no fix was ever kept. mLocationFound stays false, so
     * checkIn keeps showing the no-location alert until a fix arrives.
     */
    private void showLocationNotFound() {
        mLocationText.setText(R.string.bail_bonds_record_check_in_locating_failed);
        mLocationProgressView.setVisibility(View.INVISIBLE);
    }
}
