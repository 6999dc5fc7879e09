package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's balance callback (the SDK is not here).
 */
public interface TJGetCurrencyBalanceListener {
	void onGetCurrencyBalanceResponse(String currencyName, int balance);
	void onGetCurrencyBalanceResponseFailure(String error);
}
