package com.tapjoy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tapjoy offerwall and ad SDK, whose service is not here. It keeps one virtual
 * currency in memory, empty at first; only a test's own call to setCurrency fills it.
 */
public class Tapjoy {
	private static String sCurrencyName = "Coin";
	private static int sBalance = 0;
	private static final List<String> sTrackedPurchases = new ArrayList<String>();

	public static void setCurrency(String currencyName, int balance) {
		sCurrencyName = currencyName;
		sBalance = balance;
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		// Calls back at once on the caller's thread, whereas the SDK asks Tapjoy's servers and
		// answers later.
		listener.onGetCurrencyBalanceResponse(sCurrencyName, sBalance);
	}

	public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
		if (amount > sBalance) {
			listener.onSpendCurrencyResponseFailure("Balance too low: " + sBalance + " " + sCurrencyName);
			return;
		}
		sBalance -= amount;
		listener.onSpendCurrencyResponse(sCurrencyName, sBalance);
	}

	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		sTrackedPurchases.add(productId + " " + price + " " + currencyCode);
	}

	public static List<String> getTrackedPurchases() {
		return sTrackedPurchases;
	}
}
