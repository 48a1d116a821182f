// Stand-in for Play services identity (no registry serves it): a country, by its code, a wallet request allows.
package com.google.android.gms.identity.intents.model;

public final class CountrySpecification {
	private final String countryCode;

	public CountrySpecification(String countryCode) {
		this.countryCode = countryCode;
	}
}
