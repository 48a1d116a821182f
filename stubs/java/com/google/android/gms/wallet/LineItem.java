// Stand-in for Play services wallet (no registry serves it): one line of a wallet cart.
package com.google.android.gms.wallet;

public final class LineItem {
	String currencyCode, description, quantity, unitPrice, totalPrice;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final LineItem item = new LineItem();

		public Builder setCurrencyCode(String v) { item.currencyCode = v; return this; }

		public Builder setDescription(String v) { item.description = v; return this; }

		public Builder setQuantity(String v) { item.quantity = v; return this; }

		public Builder setUnitPrice(String v) { item.unitPrice = v; return this; }

		public Builder setTotalPrice(String v) { item.totalPrice = v; return this; }

		public LineItem build() { return item; }
	}
}
