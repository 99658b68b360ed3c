/*
 * Tests the McEliece encryption key pair: its generated parameters, acceptance of only the
 * matching private key, and encrypting a signed message then decrypting it with the pair or the
 * bare private key. It also checks fingerprints under every registered digest, trust certificates
 * that name the key, merging copies, and JSON round trips. Three key pairs are generated once and
 * shared by every test. Certificates are attached only to deserialized copies, never to the shared
 * pairs.
 */
package ru.brilevel.diamanto.core.keys.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.exceptions.NoPrivateKeyException;
import ru.brilevel.diamanto.core.exceptions.VerifyException;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.EncryptedMessage;
import ru.brilevel.diamanto.core.messages.SignedMessage;

class EncryptionKeysTest {
	private static EncryptionKeyPair first;
	private static EncryptionKeyPair second;
	private static SigningKeyPair signer;

	@BeforeAll
	static void generateKeys() {
		first = Utils.generateEncryptionKeyPair();
		second = Utils.generateEncryptionKeyPair();
		signer = Utils.generateSigningKeyPair();
	}

	/**
	 * Reaches the private key through the pair's JSON form, reading its privateKey member and
	 * rebuilding it, so each call gives a separate object.
	 */
	private static EncryptionPrivateKey privateKeyOf(EncryptionKeyPair pair) {
		return EncryptionPrivateKey.deserialize(Config.GSON.toJsonTree(pair).getAsJsonObject().get("privateKey").toString());
	}

	@Test
	void generatedPairUsesTheMcElieceParameters() {
		assertTrue(first.hasPrivateKey());
		final JsonObject publicKey = Config.GSON.toJsonTree(first.publicKey).getAsJsonObject();
		// The serialized public key carries the code parameters as members n and t, which must
		// match Config.MCELIECE_CCA2_PARAMETERS.
		assertEquals(Config.MCELIECE_CCA2_PARAMETERS.getN(), publicKey.get("n").getAsInt());
		assertEquals(Config.MCELIECE_CCA2_PARAMETERS.getT(), publicKey.get("t").getAsInt());
		assertNotEquals(first, second);
	}

	@Test
	void onlyTheMatchingPrivateKeyIsTaken() {
		// A private key from another pair is refused with VerifyException both by the constructor
		// and by addPrivateKey.
		assertThrows(VerifyException.class, () -> new EncryptionKeyPair(first.publicKey, privateKeyOf(second)));

		final EncryptionKeyPair publicOnly = new EncryptionKeyPair(first.publicKey);
		assertThrows(VerifyException.class, () -> publicOnly.addPrivateKey(privateKeyOf(second)));
		assertTrue(publicOnly.addPrivateKey(privateKeyOf(first)));
		// addPrivateKey reports true only when it stores the key, and offering the same key again
		// returns false.
		assertFalse(publicOnly.addPrivateKey(privateKeyOf(first)));
	}

	@Test
	void encryptedMessageDecryptsWithItsSignatures() throws Exception {
		final SignedMessage message = new SignedMessage("secret".getBytes());
		signer.signMessage(message);
		// The signed message, signatures included, is what gets encrypted.
		final EncryptedMessage encrypted = first.publicKey.encrypt(message);

		final SignedMessage decrypted = first.decrypt(encrypted);
		assertEquals(message, decrypted);
		assertEquals(message.getSignatures(), decrypted.getSignatures());
		assertTrue(signer.verify(decrypted.getSignatures().get(0), decrypted.getMessage()));
		// The private key alone decrypts too, while a pair with only the public key throws
		// NoPrivateKeyException.
		assertEquals(message, privateKeyOf(first).decrypt(encrypted));
		assertThrows(NoPrivateKeyException.class, () -> new EncryptionKeyPair(first.publicKey).decrypt(encrypted));
	}

	@Test
	void fingerprintIdentifiesTheKeyWithEveryDigest() {
		final EncryptionPublicKey copy = EncryptionPublicKey.deserialize(first.publicKey.serialize());
		// The copy gains a certificate, so the equal fingerprints below show that certificates do
		// not enter the fingerprint.
		copy.addCertificate(Certificate.createTrustCertificate(signer, first));
		for (Digests.DigestProvider digest : Digests.DIGESTS.values()) {
			final Fingerprint fingerprint = first.getFingerprint(digest);
			// Fingerprint length follows the digest, for example 32 bytes for SHA-256.
			assertEquals(digest.get().getDigestSize(), fingerprint.getFingerprint().length);
			assertEquals(fingerprint, copy.getFingerprint(digest));
			assertNotEquals(fingerprint, second.getFingerprint(digest));
		}
	}

	@Test
	void trustCertificateNamesTheEncryptionKey() {
		final Certificate certificate = Certificate.createTrustCertificate(signer, first);
		// The certificate's message is JSON text holding the target and origin fingerprints under
		// the default digest. The first argument to createTrustCertificate is the origin and the
		// second is the target.
		final JsonObject data = Config.GSON.fromJson(new String(certificate.getCertificateMessage().getMessage()),
				JsonObject.class);

		assertEquals(Certificate.CertificateType.TRUST, certificate.getType());
		assertEquals(first.getFingerprint(Config.DEFAULT_DIGEST), Fingerprint.deserialize(data.get("target").toString()));
		assertEquals(signer.getFingerprint(Config.DEFAULT_DIGEST), Fingerprint.deserialize(data.get("origin").toString()));
	}

	@Test
	void mergeTakesCertificatesAndPrivateKeyOnlyFromTheSameKey() {
		final EncryptionKeyPair target = new EncryptionKeyPair(EncryptionPublicKey.deserialize(first.publicKey.serialize()));
		final EncryptionKeyPair same = new EncryptionKeyPair(EncryptionPublicKey.deserialize(first.publicKey.serialize()),
				privateKeyOf(first));
		same.publicKey.addCertificate(Certificate.createTrustCertificate(signer, first));
		final EncryptionKeyPair stranger = new EncryptionKeyPair(second.publicKey, privateKeyOf(second));

		// The stranger is a different key and same appears twice. The target must end with exactly
		// same's certificates, nothing taken from the stranger and nothing doubled, and must gain
		// the private key.
		EncryptionKeyPair.merge(target, Arrays.asList(stranger, same, same));
		assertEquals(same.publicKey.getCertificates(), target.publicKey.getCertificates());
		assertTrue(target.hasPrivateKey());

		final EncryptionPublicKey publicKey = EncryptionPublicKey.deserialize(first.publicKey.serialize());
		EncryptionPublicKey.merge(publicKey, Arrays.asList(second.publicKey, same.publicKey));
		assertEquals(same.publicKey.getCertificates(), publicKey.getCertificates());
	}

	@Test
	void jsonRoundTripGivesEqualKeys() {
		final EncryptionKeyPair copy = EncryptionKeyPair.deserialize(first.serialize());
		assertEquals(first, copy);
		assertTrue(copy.hasPrivateKey());
		// A pair built without a private key serializes without one.
		assertFalse(EncryptionKeyPair.deserialize(new EncryptionKeyPair(first.publicKey).serialize()).hasPrivateKey());
		assertEquals(privateKeyOf(first), privateKeyOf(copy));

		final EncryptionPublicKey publicKey = EncryptionPublicKey.deserialize(first.publicKey.serialize());
		publicKey.addCertificate(Certificate.createTrustCertificate(signer, first));
		// Attached certificates survive a serialize and deserialize of the public key.
		assertEquals(publicKey.getCertificates(), EncryptionPublicKey.deserialize(publicKey.serialize()).getCertificates());
	}
}
