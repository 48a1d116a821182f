package com.telvinor.android.requests.parameters;

/**
 * Marker of the values handed to a {@link com.telvinor.android.requests.RequestHelper} request.
 * Each request has its own parameter class with its own getters; XMLRequestHelper turns them
 * into the request's var fields.
 */
public interface RequestParameter {
}
