/*
 * Holds the program-wide constants: the default digest providers, the Rainbow and McEliece CCA2
 * key-generation parameters, and the single Gson instance that the serialize and deserialize
 * helpers in this package use to read and write JSON. Gson picks adapters by exact class. A type
 * only gets its custom JSON form when callers pass that class, or an instance whose runtime class
 * is exactly it.
 */
package ru.brilevel.diamanto.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2Parameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowParameters;

import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionPrivateKey;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionPublicKey;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningPrivateKey;
import ru.brilevel.diamanto.core.keys.signing.SigningPublicKey;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.SignedMessage;
import ru.brilevel.diamanto.core.signature.Signature;
import ru.brilevel.diamanto.core.user.User;
import ru.brilevel.diamanto.core.user.UsersStorage;

@SuppressWarnings("unused")
public final class Config {

    /**
     * DEFAULT_DIGEST and DEFAULT_DIGEST_256 are the same singleton, so both resolve to the same ID
     * in Digests.DIGESTS and compare equal by identity.
     */
    public static final Digests.DigestProvider DEFAULT_DIGEST = Digests.SHA3_256;
    public static final Digests.DigestProvider DEFAULT_DIGEST_256 = Digests.SHA3_256;
    public static final Digests.DigestProvider DEFAULT_DIGEST_512 = Digests.SHA3_512;

    /**
     * Every signing key pair made by Utils.generateSigningKeyPair uses these parameters.
     */
    public static final RainbowParameters RAINBOW_PARAMETERS = new RainbowParameters(new int[] {3, 7, 9, 13, 17, 23, 24, 28, 30});
    /**
     * The digest is named through the algorithm name of a fresh SHA512 digest;
     * Utils.generateEncryptionKeyPair builds every encryption key pair from these parameters.
     */
    public static final McElieceCCA2Parameters MCELIECE_CCA2_PARAMETERS = new McElieceCCA2Parameters(12, 100, Digests.SHA512.get().getAlgorithmName());

    /**
     * Because byte[] is registered, every byte array written through GSON becomes a deflated,
     * Base64-encoded object, and the int and short array adapters reuse it. HTML escaping is off
     * so characters such as the Base64 padding '=' are written literally instead of as unicode
     * escapes.
     */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(byte[].class, new Utils.ByteArraySerializer())

            .registerTypeAdapter(int[].class, new Utils.IntArraySerializer())
            .registerTypeAdapter(short[].class, new Utils.ShortArraySerializer())
            .registerTypeAdapter(short[][].class, new Utils.ShortArrayArraySerializer())

            .registerTypeAdapter(SigningKeyPair.class, new SigningKeyPair.SigningKeyPairSerializer())
            .registerTypeAdapter(SigningPublicKey.class, new SigningPublicKey.SigningPublicKeySerializer())
            .registerTypeAdapter(SigningPrivateKey.class, new SigningPrivateKey.SigningPrivateKeySerialization())

            .registerTypeAdapter(EncryptionKeyPair.class, new EncryptionKeyPair.EncryptionKeyPairSerialize())
            .registerTypeAdapter(EncryptionPublicKey.class, new EncryptionPublicKey.EncryptionPublicKeySerializer())
            .registerTypeAdapter(EncryptionPrivateKey.class, new EncryptionPrivateKey.EncryptingPrivateKeySerializer())

            .registerTypeAdapter(SignedMessage.class, new SignedMessage.SignedMessageSerializer())

            .registerTypeAdapter(Certificate.class, new Certificate.CertificateSerializer())

            .registerTypeAdapter(User.class, new User.UserSerializer())

            .registerTypeAdapter(UsersStorage.class, new UsersStorage.UsersStorageSerializer())

            .registerTypeAdapter(Digests.DigestProvider.class, new Digests.DigestProviderSerializer())
            .registerTypeAdapter(Fingerprint.class, new Fingerprint.FingerprintSerializer())

            .registerTypeAdapter(Signature.class, new Signature.SignatureSerializer())

            .disableHtmlEscaping().create();

}
