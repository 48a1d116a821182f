package com.telvinor.android.requests.parser;

import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

import org.xml.sax.InputSource;

/**
 * A parser of one request's response. RequestHelper feeds it the response and sets the error
 * of a failed connection; RequestEventHandler then hands the error or the result to the caller.
 */
public interface RequestParser {

    /**
     * Reads the whole response. Failures are not thrown but kept as the parser's error.
     */
    void parse(InputSource input);

    /**
     * The result filled while parsing; may be set even when an error is set.
     */
    RequestResult getResult();

    /**
     * The error of the request, or null if there was none.
     */
    RequestError getError();

    void setError(RequestError error);
}
