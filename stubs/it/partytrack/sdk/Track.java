package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PT install-tracking SDK, whose service is not here: it keeps each sale.
 */
public class Track {
	private static final List<String> sPayments = new ArrayList<String>();

	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		sPayments.add(itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
	}

	public static List<String> getPayments() {
		return sPayments;
	}
}
