package com.altevex.tricksterM.shadows;

import com.altevex.tricksterM.TrHeroMain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game library's side of TrHeroMain (the C++ game is not here), as a
 * Robolectric shadow. The country and publish flags come from the system properties
 * trickster.country (default 1) and trickster.pub (default false); every other call is only kept.
 */
@Implements(TrHeroMain.class)
public class ShadowTrHeroMain extends ShadowActivity {
	public static int sKillRequests = 0;
	// "get NAME BALANCE", "spend NAME BALANCE" or "fail", in the order they came
	public static final List<String> sCurrencyReports = new ArrayList<String>();

	@Implementation
	protected static int nativeNCountryVer() {
		return Integer.getInteger("trickster.country", 1);
	}

	@Implementation
	protected static boolean nativeIsPub() {
		return Boolean.getBoolean("trickster.pub");
	}

	@Implementation
	protected static void nativeAppKillProcess() {
		sKillRequests++;
	}

	@Implementation
	protected static void nativeGetTapjoyCurrency(String currencyName, int balance) {
		sCurrencyReports.add("get " + currencyName + " " + balance);
	}

	@Implementation
	protected static void nativeSpendTapjoyCurrency(String currencyName, int balance) {
		sCurrencyReports.add("spend " + currencyName + " " + balance);
	}

	@Implementation
	protected static void nativePostPopupADCurrencyFail() {
		sCurrencyReports.add("fail");
	}

	// Called by the tests before each one
	public static void reset() {
		sKillRequests = 0;
		sCurrencyReports.clear();
	}
}
