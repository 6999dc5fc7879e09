package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's push registration client, whose service is not here. A registration id is
 * made from the sender id, the app and the device, so it stays the same for all three.
 */
public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0].length() == 0) {
			throw new IOException("MISSING_SENDER");
		}
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String device = senderIds[0] + "/" + mContext.getPackageName() + "/" + androidId;
		// Gives a name-based UUID made locally, not a token from Google's servers as the real
		// client does.
		return UUID.nameUUIDFromBytes(device.getBytes("UTF-8")).toString();
	}
}
