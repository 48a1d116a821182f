// Stand-in for Play services wallet (no registry serves it): how the card token is to be made.
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {
	int type;
	final Bundle parameters = new Bundle();

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final PaymentMethodTokenizationParameters p = new PaymentMethodTokenizationParameters();

		public Builder setPaymentMethodTokenizationType(int v) { p.type = v; return this; }

		public Builder addParameter(String name, String value) { p.parameters.putString(name, value); return this; }

		public PaymentMethodTokenizationParameters build() { return p; }
	}
}
