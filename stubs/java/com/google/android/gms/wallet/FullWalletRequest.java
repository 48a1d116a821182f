// Stand-in for Play services wallet (no registry serves it): asks for the full wallet of a chosen masked wallet.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
	String googleTransactionId;
	Cart cart;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final FullWalletRequest request = new FullWalletRequest();

		public Builder setGoogleTransactionId(String v) { request.googleTransactionId = v; return this; }

		public Builder setCart(Cart v) { request.cart = v; return this; }

		public FullWalletRequest build() { return request; }
	}
}
