/*
 * Checks that IabHelper.verify turns down a purchase in two cases: when the signature was made
 * with a different RSA key from the one it is given, and when the key string cannot be read as a
 * key at all.
 */
package com.melrilio.android.iabutil;

import static org.junit.Assert.assertFalse;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	@Test
	public void purchaseSignedForAnotherKeyOrWithAnUnreadableKeyIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair given = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();
		String purchaseJson = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
		// The purchase is signed with the other key's private half, so the key is the only thing
		// that differs from what verify receives. A false result therefore comes from that
		// mismatch.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(other.getPrivate());
		signer.update(purchaseJson.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

		assertFalse(IabHelper.verify(Base64.encodeToString(given.getPublic().getEncoded(), Base64.DEFAULT), purchaseJson, signature));
		// A placeholder that is not a Base64 X.509 key must give false, not an exception that
		// would fail the test.
		assertFalse(IabHelper.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY_1", purchaseJson, signature));
	}
}
