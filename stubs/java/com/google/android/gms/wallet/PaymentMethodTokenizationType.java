// Stand-in for Play services wallet (no registry serves it): how a payment card is handed to the merchant.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationType {
	public static final int NETWORK_TOKEN = 2;
}
