package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's spend callback (the SDK is not here).
 */
public interface TJSpendCurrencyListener {
	void onSpendCurrencyResponse(String currencyName, int balance);
	void onSpendCurrencyResponseFailure(String error);
}
