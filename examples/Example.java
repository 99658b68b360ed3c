/*
 * Walks one signing key pair through the library's main uses and prints each result. It
 * fingerprints the pair, signs a message and checks the signature against the signed text and a
 * changed text. It then has a second pair certify the key, encrypts and decrypts the signed
 * message, and finds the owner and the signer again in a user store by fingerprint. Each step
 * reuses objects built by the earlier ones, so the statements must keep their order.
 */
import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.EncryptedMessage;
import ru.brilevel.diamanto.core.messages.SignedMessage;
import ru.brilevel.diamanto.core.signature.Signature;
import ru.brilevel.diamanto.core.user.User;
import ru.brilevel.diamanto.core.user.UsersStorage;

public class Example {

    public static void main(String[] args) throws Exception {
        final SigningKeyPair alice = Utils.generateSigningKeyPair();
        final EncryptionKeyPair encryption = Utils.generateEncryptionKeyPair();
        System.out.println("signing key: " + alice.getFingerprint(Config.DEFAULT_DIGEST).serialize());

        final SignedMessage message = new SignedMessage("Meet at noon".getBytes());
        alice.signMessage(message);
        // The message was new, so index 0 is the one signature that signMessage just added.
        final Signature signature = message.getSignatures().get(0);
        System.out.println("signature verifies: " + alice.verify(signature, message.getMessage()));
        // A changed text should fail verification, as SigningKeysTest asserts for an altered
        // message.
        System.out.println("signature verifies another message: " + alice.verify(signature, "Meet at one".getBytes()));

        final SigningKeyPair bob = Utils.generateSigningKeyPair();
        // The first argument is the certificate's origin and the second its target, so here bob
        // vouches for alice's key.
        final Certificate certificate = Certificate.createTrustCertificate(bob, alice);
        bob.signCertificate(certificate);
        alice.getPublicKey().addCertificate(certificate);
        System.out.println("certificate " + certificate.getType() + " signed by bob: "
                + bob.verify(certificate.getCertificateMessage().getSignatures().get(0), certificate.getCertificateMessage().getMessage()));

        // The whole signed message is encrypted, so its signatures come back with the plaintext
        // and the printed count matches the signature added above.
        final EncryptedMessage encrypted = encryption.publicKey.encrypt(message);
        final SignedMessage decrypted = encryption.decrypt(encrypted);
        System.out.println("decrypted: " + new String(decrypted.getMessage()) + ", signatures: " + decrypted.getSignatures().size());

        final User user = new User(alice);
        user.addSigningKeyPair(alice);
        user.addEncryptionLeyPair(encryption);
        final UsersStorage storage = new UsersStorage();
        storage.addUser(user);
        System.out.println("user found: " + (storage.findUser(alice.getFingerprint(Config.DEFAULT_DIGEST)) == user));
        // findPublicKey hands back the stored pair itself, which is why an identity comparison
        // with alice can hold.
        System.out.println("signer found: " + (storage.findPublicKey(decrypted.getSignatures().get(0).getFingerprint()) == alice));
    }
}
