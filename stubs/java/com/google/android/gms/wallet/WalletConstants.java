// Stand-in for Play services wallet (no registry serves it): result codes and extra names of wallet answers.
package com.google.android.gms.wallet;

public final class WalletConstants {
	public static final int RESULT_ERROR = 1;
	public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
	public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
	public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

	public static final class CardNetwork {
		public static final int VISA = 5;
		public static final int MASTERCARD = 4;
	}
}
