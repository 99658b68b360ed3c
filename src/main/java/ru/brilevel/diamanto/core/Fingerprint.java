/*
 * Holds a hash value together with the digest provider that produced it, checked at construction.
 * The provider must be one of the registered constants in Digests, and the byte length must equal
 * that digest's output size. The bytes are copied on the way in and on the way out, so instances
 * stay immutable. JSON goes through FingerprintSerializer, which stores the provider by ID and the
 * bytes as a compressed Base64 object. Reading calls the constructor again, so every check reruns.
 */
package ru.brilevel.diamanto.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

import ru.brilevel.diamanto.core.exceptions.InvalidDigestException;

public final class Fingerprint {

    private final byte[] fingerprint;
    public final Digests.DigestProvider digest;

    public Fingerprint(Digests.DigestProvider digestProvider, byte[] fingerprint) throws InvalidDigestException {
        if(digestProvider == null) {
            throw new IllegalArgumentException("Digest provider can not be null.");
        }
        if(fingerprint == null) {
            throw new IllegalArgumentException("Fingerprint can not be null.");
        }
        // Validation comes first so an unregistered provider is rejected before its get() is
        // relied on for the size.
        digestProvider.validate();
        // Example: SHA3_512 yields 64-byte digests, so a 32-byte array is rejected.
        if(digestProvider.get().getDigestSize() != fingerprint.length) {
            throw new InvalidDigestException("Digest size and fingerprint length does not match.");
        }
        this.digest = digestProvider;
        this.fingerprint = Utils.cloneArray(fingerprint);
    }

    public static Fingerprint deserialize(String serializedFingerprint) {
        return Config.GSON.fromJson(serializedFingerprint, Fingerprint.class);
    }

    public String serialize() {
        return Config.GSON.toJson(this);
    }

    public byte[] getFingerprint() {
        return Utils.cloneArray(fingerprint);
    }

    @Override
    public boolean equals(Object o) {
        if((o instanceof Fingerprint)) {
            final Fingerprint fingerprint = (Fingerprint) o;
            // Providers are compared by identity, which suffices because each registered digest is
            // a singleton; getFingerprint on the other side returns a copy.
            return (this == o) || (fingerprint.digest == digest && fingerprint.digest.get().getDigestSize() == digest.get().getDigestSize() && Arrays.equals(fingerprint.getFingerprint(), this.fingerprint));
        }
        return false;
    }

    public final static class FingerprintSerializer implements JsonSerializer<Fingerprint>, JsonDeserializer<Fingerprint> {

        @Override
        public JsonElement serialize(Fingerprint src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject result = new JsonObject();
            // Passing DigestProvider.class selects the ID adapter despite the provider's anonymous
            // runtime class.
            result.add("digest", context.serialize(src.digest, Digests.DigestProvider.class));
            result.add("fingerprint", Config.GSON.toJsonTree(src.fingerprint));
            return result;
        }

        @Override
        public Fingerprint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final Digests.DigestProvider digestProvider = Config.GSON.fromJson(json.getAsJsonObject().get("digest"), Digests.DigestProvider.class);
            // Read as an object because ByteArraySerializer writes {"bytes": ...}, not a plain
            // string.
            final byte[] fingerprint = Config.GSON.fromJson(object.getAsJsonObject("fingerprint"), byte[].class);
            return new Fingerprint(digestProvider, fingerprint);
        }
    }

}
