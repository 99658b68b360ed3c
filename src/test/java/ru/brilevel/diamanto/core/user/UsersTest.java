/*
 * Tests users and the user store. A user merges an added key pair into one it already holds for
 * the same key. The store merges a user it already holds and keeps other users apart, and lookups
 * find a user or a signing pair by fingerprint. Users also survive a JSON round trip.
 */
package ru.brilevel.diamanto.core.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.SignedMessage;
import ru.brilevel.diamanto.core.signature.Signature;

class UsersTest {

  private static SigningKeyPair alice;
  private static SigningKeyPair bob;
  private static EncryptionKeyPair encryption;

  @BeforeAll
  static void generateKeys() {

    alice = Utils.generateSigningKeyPair();
    bob = Utils.generateSigningKeyPair();
    encryption = Utils.generateEncryptionKeyPair();
  }

  @Test
  void userMergesAPairEqualToOneHeld() {

    User user = new User(alice);
    // These first additions are deserialized copies rather than the shared pairs, so the
    // certificates merged in below reach only the user's own objects.
    user.addSigningKeyPair(SigningKeyPair.deserialize(alice.serialize()));
    user.addEncryptionLeyPair(EncryptionKeyPair.deserialize(encryption.serialize()));
    SigningKeyPair signingCopy = SigningKeyPair.deserialize(alice.serialize());
    signingCopy.getPublicKey().addCertificate(Certificate.createTrustCertificate(bob, alice));
    EncryptionKeyPair encryptionCopy = EncryptionKeyPair.deserialize(encryption.serialize());
    encryptionCopy.publicKey.addCertificate(Certificate.createTrustCertificate(bob, encryption));

    // Adding copies of keys already held merges them in, so there is still one alice pair and one
    // encryption pair, and each held pair gains the copy's single certificate. Bob's pair is a new
    // key and is appended after alice's.
    user.addSigningKeyPair(signingCopy);
    user.addEncryptionLeyPair(encryptionCopy);
    user.addSigningKeyPair(bob);
    assertEquals(2, user.getSigningKeyPairs().size());
    assertEquals(1, user.getSigningKeyPairs().get(0).getPublicKey().getCertificates().size());
    assertEquals(1, user.getEncryptionKeyPairs().size());
    assertEquals(1, user.getEncryptionKeyPairs().get(0).publicKey.getCertificates().size());
  }

  @Test
  void storageMergesTheSameUserReadBackFromJson() {

    User user = new User(alice);
    user.addSigningKeyPair(alice);
    EncryptionKeyPair pair = EncryptionKeyPair.deserialize(encryption.serialize());
    pair.publicKey.addCertificate(Certificate.createTrustCertificate(alice, pair));
    user.addEncryptionLeyPair(pair);
    UsersStorage storage = new UsersStorage();
    storage.addUser(user);

    // The store's JSON copy holds users equal to the originals.
    UsersStorage copy = UsersStorage.deserialize(storage.serialize());
    assertEquals(storage.getUsers(), copy.getUsers());
    User userCopy = copy.getUsers().get(0);
    userCopy.getEncryptionKeyPairs().get(0).publicKey.addCertificate(Certificate.createTrustCertificate(bob, pair));
    // userCopy is a JSON copy of the stored user with one more certificate on its encryption key.
    // Adding it merges into the original user object, which then holds both certificates, while
    // bob's new user is stored separately.
    storage.addUser(userCopy);
    storage.addUser(new User(bob));

    assertEquals(2, storage.getUsers().size());
    assertEquals(1, user.getSigningKeyPairs().size());
    assertEquals(1, user.getEncryptionKeyPairs().size());
    assertEquals(2, user.getEncryptionKeyPairs().get(0).publicKey.getCertificates().size());
  }

  @Test
  void storageFindsUserAndSignerByFingerprint() {

    SigningKeyPair key = SigningKeyPair.deserialize(alice.serialize());
    User user = new User(key);
    user.addSigningKeyPair(key);
    UsersStorage storage = new UsersStorage();
    storage.addUser(user);
    SignedMessage message = new SignedMessage("text".getBytes());
    key.signMessage(message);
    // The signature is serialized before a certificate is attached to the key, so the lookup below
    // uses a fingerprint taken from the key without certificates.
    String signature = message.getSignatures().get(0).serialize();
    key.getPublicKey().addCertificate(Certificate.createTrustCertificate(bob, key));

    // The user is found from a fingerprint made with DEFAULT_DIGEST_512, and findPublicKey returns
    // the stored pair object itself. Bob was never stored, so both lookups give null for him.
    assertSame(user, storage.findUser(key.getFingerprint(Config.DEFAULT_DIGEST_512)));
    assertSame(key, storage.findPublicKey(Signature.deserialize(signature).getFingerprint()));
    assertNull(storage.findUser(bob.getFingerprint(Config.DEFAULT_DIGEST)));
    assertNull(storage.findPublicKey(bob.getFingerprint(Config.DEFAULT_DIGEST)));
  }

  @Test
  void jsonRoundTripGivesAnEqualUser() {

    User user = new User(alice);
    user.addSigningKeyPair(bob);
    user.addEncryptionLeyPair(encryption);
    User copy = User.deserialize(user.serialize());

    assertEquals(user, copy);
    assertEquals(user.getSigningKeyPairs(), copy.getSigningKeyPairs());
    assertEquals(user.getEncryptionKeyPairs(), copy.getEncryptionKeyPairs());
  }
}
