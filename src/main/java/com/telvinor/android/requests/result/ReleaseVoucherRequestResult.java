package com.telvinor.android.requests.result;

/**
 * Result of releasing a voucher. The response carries no values, so only the emergency
 * message of the base class can be set.
 */
public class ReleaseVoucherRequestResult extends RequestResult {
}
