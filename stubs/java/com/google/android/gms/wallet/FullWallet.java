// Stand-in for Play services wallet (no registry serves it): the charged wallet, as a wallet app answers it. This host has no wallet app, so none is ever made.
package com.google.android.gms.wallet;

import android.os.Parcelable;

public interface FullWallet extends Parcelable {
	PaymentMethodToken getPaymentMethodToken();
}
