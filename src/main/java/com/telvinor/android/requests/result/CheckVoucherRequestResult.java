package com.telvinor.android.requests.result;

import com.telvinor.android.data.Voucher;

/**
 * The voucher the server accepted; null until set.
 */
public class CheckVoucherRequestResult extends RequestResult {

    private Voucher voucher;

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }
}
