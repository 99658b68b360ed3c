/*
 * Tests certificates and signed messages: a trust certificate naming its target and carrying the
 * signer's signature, and timestamp certificates attached as sub-certificates. It also covers
 * merging certificates along with their nested sub-certificates, merging signatures between
 * messages, and JSON round trips. Merge is checked with equal copies, a differing item, and
 * repeats within one list.
 */
package ru.brilevel.diamanto.core.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;

class CertificateTest {

  private static SigningKeyPair alice;
  private static SigningKeyPair bob;

  @BeforeAll
  static void generateKeys() {

    alice = Utils.generateSigningKeyPair();
    bob = Utils.generateSigningKeyPair();
  }

  @Test
  void trustCertificateIsSignedAndAnEqualOneIsMerged() {

    SigningKeyPair target = SigningKeyPair.deserialize(alice.serialize());
    Certificate certificate = Certificate.createTrustCertificate(bob, target);
    bob.signCertificate(certificate);
    // The certificate's message is JSON text whose target member is the target key's fingerprint
    // under the default digest.
    JsonObject data = Config.GSON.fromJson(new String(certificate.getCertificateMessage().getMessage()),
            JsonObject.class);

    assertEquals(Certificate.CertificateType.TRUST, certificate.getType());
    assertEquals(target.getFingerprint(Config.DEFAULT_DIGEST), Fingerprint.deserialize(data.get("target").toString()));
    assertTrue(bob.verify(certificate.getCertificateMessage().getSignatures().get(0),
            certificate.getCertificateMessage().getMessage()));

    target.getPublicKey().addCertificate(certificate);
    // The copy is equal to the certificate, but only the copy gets a timestamp sub-certificate.
    Certificate copy = Certificate.deserialize(certificate.serialize());
    Certificate.createTimestampCertificate(copy);
    target.getPublicKey().addCertificate(copy);
    // Adding the copy merges it into the held certificate rather than adding a second one. Its
    // timestamp passes to the original object, which now has one sub-certificate.
    assertEquals(1, target.getPublicKey().getCertificates().size());
    assertEquals(1, certificate.getSubCertificates().size());
  }

  @Test
  void timestampCertificateIsAddedAsSubcertificate() {

    Certificate certificate = Certificate.createTrustCertificate(alice, bob);
    // createTimestampCertificate both returns the new certificate and appends it to the given
    // one's sub-certificates.
    Certificate timestamp = Certificate.createTimestampCertificate(certificate);

    assertEquals(Certificate.CertificateType.TIMESTAMP_VALID, timestamp.getType());
    assertEquals(Collections.singletonList(timestamp), certificate.getSubCertificates());
  }

  @Test
  void mergeKeepsNestedSubcertificates() {

    Certificate certificate = Certificate.createTrustCertificate(alice, bob);
    Certificate timestamp = Certificate.createTimestampCertificate(certificate);
    Certificate copy = Certificate.deserialize(certificate.serialize());
    // The copied timestamp gets its own timestamp, giving the copy two nested levels.
    Certificate.createTimestampCertificate(copy.getSubCertificates().get(0));
    Certificate other = Certificate.createTrustCertificate(bob, alice);
    Certificate.createTimestampCertificate(other);

    // copy is listed twice and other is a different certificate. After merging, the certificate
    // keeps one timestamp and the original timestamp object gains the one nested below it. So
    // merge descends into sub-certificates, does not double repeats, and takes nothing from other.
    Certificate.merge(certificate, Arrays.asList(copy, other, copy));
    assertEquals(1, certificate.getSubCertificates().size());
    assertEquals(1, timestamp.getSubCertificates().size());
  }

  @Test
  void signedMessageMergeTakesSignaturesOfTheSameMessageOnce() {

    SignedMessage target = new SignedMessage("text".getBytes());
    SignedMessage same = new SignedMessage("text".getBytes());
    alice.signMessage(same);
    bob.signMessage(target);
    SignedMessage other = new SignedMessage("other".getBytes());
    alice.signMessage(other);

    // same has alice's signature on the same text, other signs a different text, and the third
    // item is a JSON copy of same. The target ends with bob's and alice's signatures, alice's
    // added once and other's left out.
    SignedMessage.merge(target, Arrays.asList(same, other, SignedMessage.deserialize(same.serialize())));
    assertEquals(2, target.getSignatures().size());
    SignedMessage copy = SignedMessage.deserialize(target.serialize());
    SignedMessage.merge(copy, Collections.singletonList(target));
    // Merging a copy back with its source adds nothing new.
    assertEquals(2, copy.getSignatures().size());
    SignedMessage unsigned = new SignedMessage("text".getBytes());
    SignedMessage.merge(unsigned, Collections.singletonList(copy));
    assertEquals(0, unsigned.getSignatures().size());
  }

  @Test
  void jsonRoundTripGivesEqualCertificatesAndMessages() {

    Certificate certificate = Certificate.createTrustCertificate(alice, bob);
    alice.signCertificate(certificate);
    Certificate.createTimestampCertificate(certificate);
    Certificate copy = Certificate.deserialize(certificate.serialize());
    assertEquals(certificate, copy);
    // Sub-certificates, and the inner signed message with its signatures, also come back equal.
    assertEquals(certificate.getSubCertificates(), copy.getSubCertificates());

    SignedMessage message = certificate.getCertificateMessage();
    SignedMessage messageCopy = SignedMessage.deserialize(message.serialize());
    assertEquals(message, messageCopy);
    assertEquals(message.getSignatures(), messageCopy.getSignatures());
  }
}
