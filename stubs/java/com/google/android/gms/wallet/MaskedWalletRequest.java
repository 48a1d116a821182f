// Stand-in for Play services wallet (no registry serves it): asks the user to choose a wallet for a purchase.
package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.CountrySpecification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MaskedWalletRequest {
	String merchantName, currencyCode, estimatedTotalPrice;
	boolean phoneNumberRequired, shippingAddressRequired;
	final List<CountrySpecification> shippingCountries = new ArrayList<>();
	final List<Integer> cardNetworks = new ArrayList<>();
	Cart cart;
	PaymentMethodTokenizationParameters tokenization;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final MaskedWalletRequest r = new MaskedWalletRequest();

		public Builder setMerchantName(String v) { r.merchantName = v; return this; }

		public Builder setPhoneNumberRequired(boolean v) { r.phoneNumberRequired = v; return this; }

		public Builder setShippingAddressRequired(boolean v) { r.shippingAddressRequired = v; return this; }

		public Builder setCurrencyCode(String v) { r.currencyCode = v; return this; }

		public Builder addAllowedCountrySpecificationForShipping(CountrySpecification v) { r.shippingCountries.add(v); return this; }

		public Builder setCart(Cart v) { r.cart = v; return this; }

		public Builder setEstimatedTotalPrice(String v) { r.estimatedTotalPrice = v; return this; }

		public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters v) { r.tokenization = v; return this; }

		public Builder addAllowedCardNetworks(Collection<Integer> v) { r.cardNetworks.addAll(v); return this; }

		public MaskedWalletRequest build() { return r; }
	}
}
