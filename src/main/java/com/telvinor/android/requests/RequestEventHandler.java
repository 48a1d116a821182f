package com.telvinor.android.requests;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

/**
 * This class is needed for request events (starting a progress dialog, stopping a progress dialog, handling of the parser result).
 * Each event will be called in the UI thread.
 */
public abstract class RequestEventHandler {

    /**
     * May be null; every event method then does nothing, so no dialog is shown and neither onError
     * nor onResult is ever called for that request.
     */
    private TakeawayActivity activity;

    /**
     * Public constructor of the {@link RequestEventHandler} class.
     *
     * @param activity The {@link TakeawayActivity} (which will e.g. show the progress dialog) to be called in the UI thread.
     */
    public RequestEventHandler(TakeawayActivity activity) {

        this.activity = activity;
    }

    /**
     * Returns the {@link TakeawayActivity} of this {@link RequestEventHandler}
     *
     * @return The {@link TakeawayActivity} of this {@link RequestEventHandler}
     */
    public TakeawayActivity getActivity() {
        return activity;
    }

    /**
     * This method shows an instance of a progress dialog (doesn't do anything else).
     */
    public void showProgressDialog() {

        if (this.activity != null) {
            // Events are triggered from the request thread, so every UI call is posted to the
            // activity's UI thread rather than run directly.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showProgressDialog(Tools.getTitle(activity), Tools.getMessage(activity, R.string.dialog_loading_message), null);
                }
            });
        }
    }

    /**
     * This method dismisses an instance of a progress dialog (doesn't do anything else).
     */
    public void dismissProgressDialog() {

        if (this.activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * This method decides if the {@link RequestParser} has a result or an error
     * and calls the corresponding methods ({@link RequestEventHandler#onResult}, {@link RequestEventHandler#onError}).
     */
    public void handleParser(final RequestParser parser) {

        if (this.activity != null) {
            // The parser is read only when this runnable runs on the UI thread, after the request
            // thread has finished with it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An error takes precedence: if both an error and a result are set, only
                    // onError is called. If neither is set, onResult receives whatever getResult
                    // returns, possibly null.
                    if (parser.getError() != null) {
                        onError(parser.getError());
                    } else {
                        onResult(parser.getResult());
                    }
                }
            });
        }
    }

    /**
     * This method will be called in the UI thread if there was a request error (error id, message, content...).
     */
    public abstract void onError(RequestError error);

    /**
     * This method will be called in the UI thread if the parser returned a result (request was successful).
     */
    public abstract void onResult(RequestResult result);
}
