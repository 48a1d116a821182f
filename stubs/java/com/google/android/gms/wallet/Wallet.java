// Stand-in for Play services wallet (no registry serves it): the payments entry point. There is no wallet
// app in this host: isReadyToPay answers "not ready", so the app keeps to its other payment methods; asking
// for a wallet anyway is refused with an IllegalStateException.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {
	public static final Api<WalletOptions> API = new Api<>("Wallet.API");
	public static final Payments Payments = new Payments();

	public static final class WalletOptions {
		final int environment;
		final int theme;

		private WalletOptions(int environment, int theme) {
			this.environment = environment;
			this.theme = theme;
		}

		public static final class Builder {
			private int environment;
			private int theme;

			public Builder setEnvironment(int environment) {
				this.environment = environment;
				return this;
			}

			public Builder setTheme(int theme) {
				this.theme = theme;
				return this;
			}

			public WalletOptions build() {
				return new WalletOptions(environment, theme);
			}
		}
	}

	public static final class Payments {
		private Payments() {
		}

		/** Fails (status 17, API not connected) for a client built without Wallet.API. */
		public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
			Status status = client.hasConnectedApi(API) ? Status.SUCCESS : new Status(17);
			return new PendingResult<>(new BooleanResult(status, false), client);
		}

		public void loadMaskedWallet(GoogleApiClient client, MaskedWalletRequest request, int requestCode) {
			throw noWallet();
		}

		public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
			throw noWallet();
		}

		public void changeMaskedWallet(GoogleApiClient client, String googleTransactionId, String merchantTransactionId, int requestCode) {
			throw noWallet();
		}

		private static IllegalStateException noWallet() {
			return new IllegalStateException("no wallet app in this host: isReadyToPay answered false");
		}
	}
}
