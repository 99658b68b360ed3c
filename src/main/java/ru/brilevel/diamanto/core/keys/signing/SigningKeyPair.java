/*
 * Holds a Rainbow public key and, optionally, a private key that is accepted only after a test
 * signature made with it verifies. The pair signs messages and certificates, and it verifies
 * signatures and derives fingerprints through the public key. Two pairs are equal when their
 * public keys are equal. The nested serializer writes publicKey, and writes privateKey only when
 * one is held. Loading runs through the same constructors, so a stored private key is checked
 * again.
 */
package ru.brilevel.diamanto.core.keys.signing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Random;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.exceptions.NoPrivateKeyException;
import ru.brilevel.diamanto.core.exceptions.VerifyException;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.SignedMessage;
import ru.brilevel.diamanto.core.signature.Signature;

public final class SigningKeyPair {
    private final SigningPublicKey publicKey;
    /**
     * Null for a public-only pair; it is set only by the verifying constructor or addPrivateKey,
     * so any non-null value has passed verifyKey.
     */
    private SigningPrivateKey privateKey;

    public SigningKeyPair(SigningPublicKey publicKey, SigningPrivateKey privateKey) throws VerifyException {
        this.publicKey = publicKey;
        if (!verifyKey(privateKey)) throw new VerifyException();
        this.privateKey = privateKey;
    }

    public SigningKeyPair(SigningPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * For each listed pair whose public key equals target's, its certificates are added to
     * target's public key, and addCertificate merges any duplicates.
     */
    public static void merge(SigningKeyPair target, List<SigningKeyPair> signingKeyPairs) {
        signingKeyPairs.forEach(signingKeyPair -> {
            if (signingKeyPair.publicKey.equals(target.publicKey)) {
                signingKeyPair.publicKey.getCertificates().forEach(target.publicKey::addCertificate);
            }

            // This runs for every listed pair, not only those with an equal public key. A
            // non-matching key makes addPrivateKey throw, and that is swallowed, so only a
            // matching key is adopted. The first match wins because hasPrivateKey is true after
            // it.
            if (!target.hasPrivateKey() && signingKeyPair.hasPrivateKey()) {
                try {
                    target.addPrivateKey(signingKeyPair.privateKey);
                } catch (VerifyException ignored) {
                }
            }
        });
    }

    public static SigningKeyPair deserialize(String data) {
        return Config.GSON.fromJson(data, SigningKeyPair.class);
    }

    public boolean hasPrivateKey() {
        return privateKey != null;
    }

    public String serialize() {
        return Config.GSON.toJson(this);
    }

    /**
     * A public-only pair throws before anything is signed. The new Signature holds a reference to
     * this pair and is appended to the message.
     */
    public void signMessage(SignedMessage message) throws NoPrivateKeyException {
        if(privateKey == null) throw new NoPrivateKeyException();

        final Signature signature = new Signature(privateKey.signMessage(message), this);
        message.addSignature(signature);
    }

    public void addPrivateKey(SigningPrivateKey privateKey) throws VerifyException {
        if (!verifyKey(privateKey)) throw new VerifyException();
        this.privateKey = privateKey;
    }

    public void signCertificate(Certificate certificate) throws NoPrivateKeyException {
        signMessage(certificate.getCertificateMessage());
    }

    /**
     * Signs 16 fresh random bytes with the candidate key and wraps the result in a Signature tied
     * to this pair. Returns whether that signature verifies against the same bytes, so a key from
     * another pair yields false.
     */
    public boolean verifyKey(SigningPrivateKey privateKey) {
        byte[] randomMessage = new byte[16];
        new Random().nextBytes(randomMessage);

        final Signature signature = new Signature(privateKey.signMessage(new SignedMessage(randomMessage)), this);
        return signature.verify(randomMessage);
    }

    public boolean verify(Signature signature, byte[] message) {
        return publicKey.verify(signature, message);
    }

    public Fingerprint getFingerprint(Digests.DigestProvider digestProvider) {
        return publicKey.getFingerprint(digestProvider);
    }

    @Override
    public boolean equals(Object obj) {
        // Private keys are ignored, so a public-only pair equals the full pair with the same
        // public key.
        return obj != null && obj instanceof SigningKeyPair && ((SigningKeyPair) obj).publicKey.equals(publicKey);
    }

    public SigningPublicKey getPublicKey() {
        return publicKey;
    }

    public static class SigningKeyPairSerializer implements JsonSerializer<SigningKeyPair>, JsonDeserializer<SigningKeyPair> {

        @Override
        public SigningKeyPair deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final SigningPublicKey publicKey = context.deserialize(object.get("publicKey"), SigningPublicKey.class);

            // Without privateKey the result is public-only. With it, the verifying constructor
            // runs, and a mismatched stored key makes VerifyException escape deserialization.
            if (object.has("privateKey")) {
                final SigningPrivateKey privateKey = context.deserialize(object.get("privateKey"), SigningPrivateKey.class);
                return new SigningKeyPair(publicKey, privateKey);
            }

            return new SigningKeyPair(publicKey);
        }

        @Override
        public JsonElement serialize(SigningKeyPair src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject object = new JsonObject();
            object.add("publicKey", context.serialize(src.publicKey));
            // Leaving the field out for public-only pairs is what lets deserialize tell the two
            // cases apart with object.has.
            if(src.privateKey != null) object.add("privateKey", context.serialize(src.privateKey));
            return object;
        }
    }
}
