// Stand-in for Play services wallet (no registry serves it): the cart sent with a wallet request.
package com.google.android.gms.wallet;

import java.util.List;

public final class Cart {
	String currencyCode, totalPrice;
	List<LineItem> lineItems;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final Cart cart = new Cart();

		public Builder setCurrencyCode(String v) { cart.currencyCode = v; return this; }

		public Builder setTotalPrice(String v) { cart.totalPrice = v; return this; }

		public Builder setLineItems(List<LineItem> v) { cart.lineItems = v; return this; }

		public Cart build() { return cart; }
	}
}
