/*
 * Maps eight BouncyCastle hash algorithms to fixed integer IDs so that a digest choice can be
 * stored and read back as a number. Each provider is a singleton anonymous subclass whose get()
 * builds a new Digest. DigestProvider keeps Object's identity equality, so the bidirectional
 * DIGESTS map recognizes only these exact instances. getDigestID and getDigestProvider translate
 * in both directions. The Gson adapter writes nothing but the ID, so deserializing yields one of
 * the shared singletons or fails.
 */
package ru.brilevel.diamanto.core;

import com.google.common.collect.ImmutableBiMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

import ru.brilevel.diamanto.core.exceptions.InvalidDigestException;

@SuppressWarnings("unused")
public final class Digests {

    /**
     * Each constant below returns a new Digest from get(), because Digest objects hold running
     * hash state; a caller can hash with the result without disturbing anyone else.
     */
    public static abstract class DigestProvider {

        /**
         * Resolved by reverse lookup in DIGESTS; an instance not registered there, such as a new
         * anonymous subclass, throws InvalidDigestException.
         */
        public final int getDigestID() throws InvalidDigestException {
            return Digests.getDigestID(this);
        }

        /**
         * Used only as a check: the ID is discarded, and the call throws for unregistered
         * providers.
         */
        public final void validate() throws InvalidDigestException {
            getDigestID();
        }

        @Override
        public final String toString() {
            // Example: SHA3_256 prints the DigestProvider class name followed by "@SHA3-256",
            // BouncyCastle's algorithm name for that digest.
            if(get() == null) return DigestProvider.class.getName() + "@null";
            return DigestProvider.class.getName() + "@" + get().getAlgorithmName();
        }

        public static DigestProvider deserialize(String serialized) {
            return Config.GSON.fromJson(serialized, DigestProvider.class);
        }

        /**
         * DigestProvider.class is passed because the runtime class is anonymous and Gson matches
         * adapters by exact type; without it the registered adapter would not be found.
         */
        public final String serialize() {
            return Config.GSON.toJson(this, DigestProvider.class);
        }

        public abstract Digest get();

    }

    public static final DigestProvider SHA224 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA224Digest();
        }
    };
    public static final DigestProvider SHA256 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA256Digest();
        }
    };
    public static final DigestProvider SHA384 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA384Digest();
        }
    };
    public static final DigestProvider SHA512 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA512Digest();
        }
    };

    public static final DigestProvider SHA3_224 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA3Digest(224);
        }
    };
    public static final DigestProvider SHA3_256 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA3Digest(256);
        }
    };
    public static final DigestProvider SHA3_384 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA3Digest(384);
        }
    };
    public static final DigestProvider SHA3_512 = new DigestProvider() {
        @Override
        public Digest get() {
            return new SHA3Digest(512);
        }
    };

    /**
     * These IDs are the stored form of a digest choice, so renumbering an entry changes how
     * existing JSON is read. The builder rejects duplicate keys or values at build time, and
     * because providers compare by identity, each constant can appear only once.
     */
    public static final ImmutableBiMap<Integer, DigestProvider> DIGESTS = new ImmutableBiMap.Builder<Integer, DigestProvider>()
            .putAll(new HashMap<Integer, DigestProvider>() {{
                put(1, Digests.SHA224);
                put(2, Digests.SHA256);
                put(3, Digests.SHA384);
                put(4, Digests.SHA512);

                put(5, Digests.SHA3_224);
                put(6, Digests.SHA3_256);
                put(7, Digests.SHA3_384);
                put(8, Digests.SHA3_512);
            }}).build();

    /**
     * Only IDs 1 to 8 resolve; anything else, including 0 and negatives, throws
     * InvalidDigestException.
     */
    public static DigestProvider getDigestProvider(int digestID) throws InvalidDigestException {
        if(DIGESTS.get(digestID) == null) throw new InvalidDigestException("No digest found with id " + digestID);
        return DIGESTS.get(digestID);
    }

    public static int getDigestID(DigestProvider digestProvider) throws InvalidDigestException {
        if (digestProvider == null) {
            throw new IllegalArgumentException("Null objects are not allowed.");
        }
        Integer id = DIGESTS.inverse().get(digestProvider);
        if (id == null) {
            throw new InvalidDigestException("Could not recognize " + digestProvider.toString());
        }
        return id;
    }

    /**
     * Builds a fresh Digest from each provider to compare names. Unlike the ID overload, it
     * returns null when nothing matches: "SHA-256" finds SHA256, while a misspelt name gives null.
     */
    public static DigestProvider getDigestProvider(String algorithmName) {
        for(DigestProvider digestProvider: DIGESTS.values()) {
            if(digestProvider.get().getAlgorithmName().equals(algorithmName)) {
                return digestProvider;
            }
        }
        return null;
    }

    public final static class DigestProviderSerializer implements JsonSerializer<DigestProvider>, JsonDeserializer<DigestProvider> {

        @Override
        public JsonElement serialize(DigestProvider src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject result = new JsonObject();
            // getDigestID throws here for unregistered providers, so only the eight constants can
            // be written.
            result.addProperty("digestID", src.getDigestID());
            return result;
        }

        @Override
        public DigestProvider deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // The object must carry a numeric digestID field; an unknown ID fails in
            // getDigestProvider instead of producing null.
            final int id = jsonObject.get("digestID").getAsInt();
            return Digests.getDigestProvider(id);
        }

    }


}
