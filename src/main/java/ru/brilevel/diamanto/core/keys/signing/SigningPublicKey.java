/*
 * Wraps Bouncy Castle Rainbow public key parameters together with a list of certificates. The key
 * verifies digest-then-Rainbow signatures and yields fingerprints. Identity comes only from the
 * serialized "key" object: equals and getFingerprint both compare or hash its JSON text and ignore
 * the certificates. Certificates enter only through addCertificate, which folds an equal
 * certificate into the stored one. The JSON form is {"key":{docLength, coeffQuadratic,
 * coeffSingular, coeffScalar}, "certificates":[...]}.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.pqc.crypto.DigestingMessageSigner;
import org.bouncycastle.pqc.crypto.rainbow.RainbowPublicKeyParameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowSigner;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.signature.Signature;

public final class SigningPublicKey {
    private final RainbowPublicKeyParameters publicKey;
    /**
     * This list is not part of identity, because equals and getFingerprint ignore it.
     */
    private final List<Certificate> certificates = new ArrayList<>();

    public SigningPublicKey(RainbowPublicKeyParameters publicKey) {
        this.publicKey = publicKey;
    }

    public static SigningPublicKey deserialize(JsonElement data) {
        return Config.GSON.fromJson(data, SigningPublicKey.class);
    }

    public static SigningPublicKey deserialize(String data) {
        return Config.GSON.fromJson(data, SigningPublicKey.class);
    }

    public static JsonElement serialize(SigningPublicKey publicKey) {
        return Config.GSON.toJsonTree(publicKey, SigningPublicKey.class);
    }

    /**
     * Only certificates from keys equal to target are copied. Each goes through addCertificate, so
     * duplicates merge instead of repeating.
     */
    public static void merge(SigningPublicKey target, List<SigningPublicKey> publicKeys) {
        publicKeys.forEach(signingPublicKey -> {
            if(signingPublicKey.equals(target))
                signingPublicKey.getCertificates().forEach(target::addCertificate);
        });
    }

    public void addCertificate(Certificate certificate) {
        // Matching uses Certificate.equals. An equal certificate already held absorbs the new one
        // via Certificate.merge, so the list keeps one entry per equal certificate.
        if(certificates.contains(certificate)) {
            final Certificate target = certificates.get(certificates.indexOf(certificate));
            Certificate.merge(target, Collections.singletonList(certificate));
        } else certificates.add(certificate);
    }

    public List<Certificate> getCertificates() {
        // The view is read-only, so callers must use addCertificate to change the list.
        return Collections.unmodifiableList(certificates);
    }

    public String serialize() {
        return Config.GSON.toJson(this);
    }

    public boolean verify(Signature signature, byte[] message) {
        // A fresh signer is initialised for verification (false) with this key. It hashes the
        // whole message with Config.DEFAULT_DIGEST, which matches SigningPrivateKey.signMessage.
        final DigestingMessageSigner signer = new DigestingMessageSigner(new RainbowSigner(), Config.DEFAULT_DIGEST.get());
        signer.init(false, publicKey);

        signer.update(message, 0, message.length);
        return signer.verifySignature(signature.getSignature());
    }

    /**
     * Hashes only the serialized "key" object that equals compares, so attaching or merging a
     * certificate leaves the fingerprint as it is.
     */
    public Fingerprint getFingerprint(Digests.DigestProvider digest) {
        Digest d = digest.get();

        // Serializes through Config.GSON, takes the nested key object, and hashes the bytes of its
        // compact JSON text.
        byte[] data = serialize(this).getAsJsonObject().get("key").toString().getBytes();
        d.update(data, 0, data.length);

        byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);

        return new Fingerprint(digest, result);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the JSON text of both key objects, so two instances with identical Rainbow
        // parameters are equal even when their certificates differ. Each call serializes both
        // keys.
        return obj != null && obj instanceof SigningPublicKey && serialize((SigningPublicKey) obj).getAsJsonObject().get("key")
                .toString().equals(serialize(this).getAsJsonObject().get("key").toString());
    }

    public static class SigningPublicKeySerializer implements JsonSerializer<SigningPublicKey>, JsonDeserializer<SigningPublicKey> {

        @Override
        public SigningPublicKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject data = json.getAsJsonObject();
            final JsonObject keyData = data.getAsJsonObject("key");

            int docLength = keyData.get("docLength").getAsInt();
            short[][] coeffQuadratic = context.deserialize(keyData.get("coeffQuadratic"), short[][].class);
            short[][] coeffSingular = context.deserialize(keyData.get("coeffSingular"), short[][].class);
            short[] coeffScalar = context.deserialize(keyData.get("coeffScalar"), short[].class);

            final SigningPublicKey pub = new SigningPublicKey(new RainbowPublicKeyParameters(
                    docLength,
                    coeffQuadratic,
                    coeffSingular,
                    coeffScalar
            ));

            // Certificates pass through addCertificate, so equal entries in the stored array
            // collapse into one merged certificate.
            final Certificate[] certificates = context.deserialize(data.get("certificates"), Certificate[].class);
            for (Certificate certificate : certificates) {
                pub.addCertificate(certificate);
            }

            return pub;
        }

        @Override
        public JsonElement serialize(SigningPublicKey src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject data = new JsonObject();
            final RainbowPublicKeyParameters publicKey = src.publicKey;

            final JsonObject key = new JsonObject();
            // The key object holds exactly the four parameters that the deserializer reads back
            // and that equals and getFingerprint compare.
            key.addProperty("docLength", publicKey.getDocLength());
            key.add("coeffQuadratic", context.serialize(publicKey.getCoeffQuadratic()));
            key.add("coeffSingular", context.serialize(publicKey.getCoeffSingular()));
            key.add("coeffScalar", context.serialize(publicKey.getCoeffScalar()));

            data.add("key", key);
            data.add("certificates", context.serialize(src.certificates));

            return data;
        }
    }
}
