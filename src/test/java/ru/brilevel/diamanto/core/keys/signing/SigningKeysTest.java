/*
 * Tests the Rainbow signing key pair: its generated parameters, signing and its need for a private
 * key, and which texts and keys a signature verifies against. It also checks acceptance of only
 * the matching private key, fingerprints under each digest and their independence from
 * certificates, merging copies, and JSON round trips. The two pairs are generated once and shared
 * by every test. Certificates are attached only to deserialized copies, never to the shared pairs
 * themselves.
 */
package ru.brilevel.diamanto.core.keys.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.exceptions.NoPrivateKeyException;
import ru.brilevel.diamanto.core.exceptions.VerifyException;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.SignedMessage;
import ru.brilevel.diamanto.core.signature.Signature;

class SigningKeysTest {
    private static SigningKeyPair alice;
    private static SigningKeyPair bob;

    @BeforeAll
    static void generateKeys() {
        alice = Utils.generateSigningKeyPair();
        bob = Utils.generateSigningKeyPair();
    }

    /**
     * Reads the private key out of the pair's JSON under the member name privateKey and rebuilds
     * it as a separate object.
     */
    private static SigningPrivateKey privateKeyOf(SigningKeyPair pair) {
        return SigningPrivateKey.deserialize(Config.GSON.toJsonTree(pair).getAsJsonObject().get("privateKey").toString());
    }

    /**
     * Signs a fresh message, so index 0 is the signature just made.
     */
    private static Signature sign(SigningKeyPair pair, byte[] text) {
        final SignedMessage message = new SignedMessage(text);
        pair.signMessage(message);
        return message.getSignatures().get(0);
    }

    @Test
    void generatedPairUsesTheRainbowParameters() {
        assertTrue(alice.hasPrivateKey());
        // The public key's JSON nests the Rainbow key under key, whose docLength must equal the
        // value in Config.RAINBOW_PARAMETERS.
        assertEquals(Config.RAINBOW_PARAMETERS.getDocLength(), Config.GSON.toJsonTree(alice.getPublicKey())
                .getAsJsonObject().getAsJsonObject("key").get("docLength").getAsInt());
        assertNotEquals(alice, bob);
    }

    @Test
    void signMessageAddsAVerifiedSignatureAndNeedsThePrivateKey() {
        final SignedMessage message = new SignedMessage("hello".getBytes());
        alice.signMessage(message);
        assertEquals(1, message.getSignatures().size());
        // A signature verifies on its own against the text, with no key passed in.
        assertTrue(message.getSignatures().get(0).verify(message.getMessage()));

        final SigningKeyPair publicOnly = new SigningKeyPair(alice.getPublicKey());
        // A pair holding only the public key throws NoPrivateKeyException instead of signing.
        assertThrows(NoPrivateKeyException.class, () -> publicOnly.signMessage(new SignedMessage("hello".getBytes())));
    }

    @Test
    void signatureVerifiesOnlyTheWholeSignedMessageUnderTheSignersKey() {
        final byte[] text = "Pay Bob 10 roubles for the tea on Friday evening".getBytes();
        final Signature signature = sign(alice, text);

        // The pair, its public key and the signature itself all accept the signed text.
        assertTrue(alice.verify(signature, text));
        assertTrue(alice.getPublicKey().verify(signature, text));
        assertTrue(signature.verify(text));
        // The altered text shares the opening words but not the rest, so verification must cover
        // the whole message. Bob's key must also reject alice's signature.
        assertFalse(alice.verify(signature, "Pay Bob 10 roubles for the tea on Monday and 900 more".getBytes()));
        assertFalse(bob.verify(signature, text));
    }

    @Test
    void onlyTheMatchingPrivateKeyIsTaken() {
        assertThrows(VerifyException.class, () -> new SigningKeyPair(alice.getPublicKey(), privateKeyOf(bob)));

        final SigningKeyPair publicOnly = new SigningKeyPair(alice.getPublicKey());
        assertThrows(VerifyException.class, () -> publicOnly.addPrivateKey(privateKeyOf(bob)));
        // A refused key leaves the pair as it was, without a private key, and the matching one is
        // then accepted.
        assertFalse(publicOnly.hasPrivateKey());
        publicOnly.addPrivateKey(privateKeyOf(alice));
        assertTrue(publicOnly.hasPrivateKey());
    }

    @Test
    void fingerprintIdentifiesTheKeyWithEveryDigest() {
        final SigningKeyPair copy = SigningKeyPair.deserialize(alice.serialize());
        for (Digests.DigestProvider digest : Digests.DIGESTS.values()) {
            final Fingerprint fingerprint = alice.getFingerprint(digest);
            assertEquals(digest.get().getDigestSize(), fingerprint.getFingerprint().length);
            assertEquals(fingerprint, copy.getFingerprint(digest));
            // Serializing a fingerprint and reading it back gives an equal one.
            assertEquals(fingerprint, Fingerprint.deserialize(fingerprint.serialize()));
            assertNotEquals(fingerprint, bob.getFingerprint(digest));
        }
        // The same key under two digests gives unequal fingerprints, so a fingerprint depends on
        // its digest as well as on the key.
        assertNotEquals(alice.getFingerprint(Digests.SHA256), alice.getFingerprint(Digests.SHA3_256));
    }

    @Test
    void fingerprintStaysWhenACertificateIsAttached() {
        final SigningKeyPair carol = SigningKeyPair.deserialize(alice.serialize());
        final Fingerprint before = carol.getFingerprint(Config.DEFAULT_DIGEST);
        final Certificate certificate = Certificate.createTrustCertificate(bob, carol);
        bob.signCertificate(certificate);
        // Bob is the origin and carol the target, and the certificate is signed before it is
        // attached.
        carol.getPublicKey().addCertificate(certificate);

        // Attaching a certificate must leave the fingerprint unchanged.
        assertEquals(before, carol.getFingerprint(Config.DEFAULT_DIGEST));
    }

    @Test
    void mergeTakesCertificatesAndPrivateKeyOnlyFromTheSameKey() {
        final SigningKeyPair target = new SigningKeyPair(SigningPublicKey.deserialize(alice.getPublicKey().serialize()));
        final SigningKeyPair same = SigningKeyPair.deserialize(alice.serialize());
        same.getPublicKey().addCertificate(Certificate.createTrustCertificate(bob, alice));
        final SigningKeyPair stranger = SigningKeyPair.deserialize(bob.serialize());
        stranger.getPublicKey().addCertificate(Certificate.createTrustCertificate(alice, bob));

        // The list holds a different key with its own certificate and the same key twice. The
        // target takes only same's certificates, once each, plus the private key, which then signs
        // what alice's pair verifies.
        SigningKeyPair.merge(target, Arrays.asList(stranger, same, same));
        assertEquals(same.getPublicKey().getCertificates(), target.getPublicKey().getCertificates());
        assertTrue(target.hasPrivateKey());
        assertTrue(alice.verify(sign(target, "merged".getBytes()), "merged".getBytes()));

        final SigningPublicKey publicKey = SigningPublicKey.deserialize(alice.getPublicKey().serialize());
        SigningPublicKey.merge(publicKey, Arrays.asList(stranger.getPublicKey(), same.getPublicKey()));
        assertEquals(same.getPublicKey().getCertificates(), publicKey.getCertificates());
    }

    @Test
    void jsonRoundTripGivesEqualKeysAndSignatures() {
        final SigningKeyPair copy = SigningKeyPair.deserialize(alice.serialize());
        assertEquals(alice, copy);
        assertTrue(alice.verify(sign(copy, "copy".getBytes()), "copy".getBytes()));
        // A pair without a private key still lacks one after a JSON round trip.
        assertFalse(SigningKeyPair.deserialize(new SigningKeyPair(alice.getPublicKey()).serialize()).hasPrivateKey());

        final SigningKeyPair carol = SigningKeyPair.deserialize(alice.serialize());
        carol.getPublicKey().addCertificate(Certificate.createTrustCertificate(bob, carol));
        assertEquals(carol.getPublicKey().getCertificates(),
                SigningPublicKey.deserialize(carol.getPublicKey().serialize()).getCertificates());

        final Signature signature = sign(alice, "text".getBytes());
        // Signatures round-trip through JSON to equal values.
        assertEquals(signature, Signature.deserialize(signature.serialize()));
    }
}
