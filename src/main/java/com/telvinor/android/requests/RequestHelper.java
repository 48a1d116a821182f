/*
 * Defines the base of the server API layer: subclasses supply prepareRequest, which builds a
 * connection and a body string, and one send method per request type, while sendRequestInThread
 * runs the shared HTTP exchange. That method does the network work on a new background thread,
 * feeds the response to a RequestParser, and hands the parser to a RequestEventHandler, whose
 * callbacks run on the UI thread. Network failures become error codes on the parser, so callers
 * see them through onError just like errors parsed from a response. Besides the constants, the
 * Dataset passed to the constructor is the only state this class keeps.
 */
package com.telvinor.android.requests;

import android.os.Build;
import android.util.Pair;

import com.telvinor.android.data.Dataset;
import com.telvinor.android.requests.parameters.BanksRequestParameter;
import com.telvinor.android.requests.parameters.CheckVoucherRequestParameter;
import com.telvinor.android.requests.parameters.ConfigRequestParameter;
import com.telvinor.android.requests.parameters.CreateAccountRequestParameter;
import com.telvinor.android.requests.parameters.DiscountRequestParameter;
import com.telvinor.android.requests.parameters.GeoLocationRequestParameter;
import com.telvinor.android.requests.parameters.HistoryDetailsRequestParameter;
import com.telvinor.android.requests.parameters.ImportOrderRequestParameter;
import com.telvinor.android.requests.parameters.MenucardRequestParameter;
import com.telvinor.android.requests.parameters.OnlinePaymentStatusRequestParameter;
import com.telvinor.android.requests.parameters.OrderRequestParameter;
import com.telvinor.android.requests.parameters.OrderWithOnlinePaymentRequestParameter;
import com.telvinor.android.requests.parameters.RecurringPaymentRequestParameter;
import com.telvinor.android.requests.parameters.ResetPasswordRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantDataRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantListRequestParameter;
import com.telvinor.android.requests.parameters.ReviewRequestParameter;
import com.telvinor.android.requests.parameters.ServerTimeRequestParameter;
import com.telvinor.android.requests.parameters.UserAddressListRequestParameter;
import com.telvinor.android.requests.parameters.UserLoginRequestParameter;
import com.telvinor.android.requests.parameters.UserOrderHistoryRequestParameter;
import com.telvinor.android.requests.parameters.VietnamDeliveryAreaRequestParameter;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.RequestError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.xml.sax.InputSource;

/**
 * This class represents the api interface. You can request various data (restaurants...).
 * Please implement the methods so that you can request all required data.
 */
public abstract class RequestHelper {

    /**
     * String forms of true and false, with a capital first letter, exposed publicly as shared
     * constants.
     */
    public final static String TRUE = "True";
    public final static String FALSE = "False";
    /**
     * Milliseconds, so 30 seconds; sendRequestInThread applies it to both the connect and the read
     * timeout.
     */
    protected final int TIMEOUT = 30000;
    /**
     * Values for the method argument of sendRequestInThread, which passes it straight to
     * setRequestMethod.
     */
    protected final String METHOD_GET = "GET";
    protected final String METHOD_POST = "POST";
    /**
     * Besides serving subclasses, a null dataset here keeps the SSL and socket failure branches
     * from setting an error code.
     */
    protected Dataset dataset;

    /**
     * Public constructor of the {@link RequestHelper} class. Initializes the {@link Dataset}, and disables http keep alive on old Android versions.
     *
     * @param dataset We need the {@link Dataset} for error logging and in an overridden request methods to access e.g. billing address, language...
     */
    public RequestHelper(Dataset dataset) {
        this.dataset = dataset;
        // The keep-alive property is process-wide, so on these versions it applies to every
        // HttpURLConnection the app opens, not only those of this helper.
        if (Build.VERSION.SDK_INT <= 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Must return a non-null pair; if either the connection or the body string inside it is null,
     * the request thread ends without connecting, dismissing a shown progress dialog or calling
     * the handler.
     */
    protected abstract Pair<HttpURLConnection, String> prepareRequest(String url, List<Pair<String, String>> requestParameters);

    public abstract void sendHistoryDetailsRequest(HistoryDetailsRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendLoyaltyPointsRequest(CreateAccountRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendImportOrderRequest(ImportOrderRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendReviewRequest(ReviewRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendRecurringPaymentRequest(RecurringPaymentRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendServerTimeRequest(ServerTimeRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendRestaurantListRequest(RestaurantListRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendRestaurantDataRequest(RestaurantDataRequestParameter requestParameter, RequestEventHandler requestHandler, boolean showProgress);

    public abstract void sendConfigRequest(ConfigRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendMenucardRequest(MenucardRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendDiscountRequest(DiscountRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendVietnamDeliveryAreaRequest(VietnamDeliveryAreaRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendCheckVoucherRequest(CheckVoucherRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendOrderRequest(OrderRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendOrderWithOnlinePaymentRequest(OrderWithOnlinePaymentRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendOnlinePaymentStatusRequest(OnlinePaymentStatusRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendCreateAccountRequest(CreateAccountRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendResetPasswordRequest(ResetPasswordRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendUserLoginRequest(UserLoginRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendUserAddressListRequest(UserAddressListRequestParameter requestParameter, RequestEventHandler requestHandler, boolean reset);

    public abstract void sendUserOrderHistoryRequest(UserOrderHistoryRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendBanksRequest(BanksRequestParameter requestParameter, RequestEventHandler requestHandler);

    public abstract void sendGeoLocationRequest(GeoLocationRequestParameter requestParameter, RequestEventHandler requestHandler, boolean geocode);

    /**
     * Returns at once: the request runs on a new thread, and the handler learns the outcome
     * through handleParser, which posts to the UI thread. The parser is filled from the response,
     * or given an error code when the exchange fails, before the handler sees it.
     */
    protected void sendRequestInThread(final String url, final String method, final List<Pair<String, String>> requestParameters, final RequestParser parser, final RequestEventHandler handler, final boolean showProgressDialog) {
        Thread requestThread = new Thread() {
            @Override
            public void run() {

                // prepare request
                Pair<HttpURLConnection, String> result = prepareRequest(url, requestParameters);
                HttpURLConnection urlConnection = result.first;
                String dataString = result.second;

                if (urlConnection != null && dataString != null) {

                    try {
                        // Output is enabled because the body string is written below, and the same
                        // TIMEOUT bounds both connecting and waiting for data.
                        urlConnection.setRequestMethod(method);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setReadTimeout(TIMEOUT);
                        urlConnection.setConnectTimeout(TIMEOUT);
                        urlConnection.connect();

                        // No charset is given, so the body is encoded with the platform default
                        // charset; the stream is closed before the response is read.
                        OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                        osw.write(dataString);
                        osw.flush();
                        osw.close();

                        // A 401 response is read from the error stream so its body can still be
                        // parsed; other error statuses make getInputStream throw, which lands in
                        // the IOException branch, so a 500 ends with error code "-2" unless the
                        // parser already had an error.
                        InputStreamReader isr = new InputStreamReader(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ? urlConnection.getErrorStream() : urlConnection.getInputStream(), "UTF-8");
                        InputSource input = new InputSource(isr);
                        input.setEncoding("UTF-8");
                        // The parser decides from the body whether it ends with a result or an
                        // error; handleParser later checks getError first.
                        parser.parse(input);
                        isr.close();
                    } catch (SSLException e) {
                        if (dataset != null) {
                            if (parser.getError() == null) {
                                parser.setError(new RequestError());
                            }

                            parser.getError().setErrorCode("-3");
                        }
                    } catch (SocketException | UnknownHostException | SocketTimeoutException e) {
                        if (dataset != null) {
                            if (parser.getError() == null) {
                                parser.setError(new RequestError());
                            }

                            parser.getError().setErrorCode("-2");
                        }
                    } catch (IOException e) {
                        Dataset.log(e.getMessage());
                        if (parser.getError() == null) {
                            parser.setError(new RequestError());
                            parser.getError().setErrorCode("-2");
                        }
                    } finally {
                        // Disconnecting in finally releases the connection on every path through
                        // the try.
                        urlConnection.disconnect();
                    }

                    // Both calls post to the UI thread in this order, so the dialog is gone before
                    // onError or onResult runs.
                    if (showProgressDialog) {
                        handler.dismissProgressDialog();
                    }
                    handler.handleParser(parser);
                }
            }
        };

        requestThread.start();
        // The dialog is requested after the thread starts; when called on the UI thread,
        // runOnUiThread shows it at once, ahead of the dismissal the worker posts.
        if (showProgressDialog) {
            handler.showProgressDialog();
        }
    }
}
