// Stand-in for the OAuth API's RSA key helper: reads a PEM "PUBLIC KEY" block.
package com.atlassian.oauth.util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSAKeys {
	public static PublicKey fromPemEncodingToPublicKey(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
		String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----|\\s", "");
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException(e);
		}
	}
}
