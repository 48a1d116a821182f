// Stand-in for Play services wallet (no registry serves it): the payment token inside a FullWallet.
package com.google.android.gms.wallet;

public interface PaymentMethodToken {
	String getToken();
}
