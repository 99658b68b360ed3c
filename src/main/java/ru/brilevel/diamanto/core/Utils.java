/*
 * Gathers helpers shared across the core: a checked array copy, Rainbow signing and McEliece CCA2
 * encryption key-pair generation seeded by getSecureRandom, zlib compression and decompression,
 * and the Gson adapters for primitive arrays that Config.GSON registers. A byte array is written
 * as {"bytes": Base64 of its deflated form} and read back by decoding, then inflating. The int[],
 * short[] and short[][] adapters pack their values big-endian into a byte array with ByteBuffer
 * and hand it to the context. That array passes through the byte-array adapter and is compressed
 * too. Their readers unpack in the same order after checking the declared size.
 */
package ru.brilevel.diamanto.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2KeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2KeyPairGenerator;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2PrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2PublicKeyParameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowKeyPairGenerator;
import org.bouncycastle.pqc.crypto.rainbow.RainbowPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowPublicKeyParameters;
import org.bouncycastle.util.encoders.Base64;

import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionPrivateKey;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionPublicKey;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningPrivateKey;
import ru.brilevel.diamanto.core.keys.signing.SigningPublicKey;

@SuppressWarnings("unused")
public final class Utils {

    /**
     * An empty array yields a new empty array; null is rejected rather than copied.
     */
    public static byte[] cloneArray(byte[] arraySource) throws IllegalArgumentException {
        if(arraySource == null) {
            throw new IllegalArgumentException("Can not create copy of null array.");
        }
        final byte[] arrayCopy = new byte[arraySource.length];
        System.arraycopy(arraySource, 0, arrayCopy, 0, arraySource.length);
        return arrayCopy;
    }

    public static SigningKeyPair generateSigningKeyPair() {
        final RainbowKeyPairGenerator keyPairGenerator = new RainbowKeyPairGenerator();
        // The generator must be initialized before generateKeyPair; the casts rely on the Rainbow
        // generator returning Rainbow parameter objects.
        keyPairGenerator.init(new RainbowKeyGenerationParameters(Utils.getSecureRandom(), Config.RAINBOW_PARAMETERS));
        final AsymmetricCipherKeyPair asymmetricCipherKeyPair = keyPairGenerator.generateKeyPair();
        final SigningPublicKey publicKey = new SigningPublicKey((RainbowPublicKeyParameters) asymmetricCipherKeyPair.getPublic());
        final SigningPrivateKey privateKey = new SigningPrivateKey((RainbowPrivateKeyParameters) asymmetricCipherKeyPair.getPrivate());
        return new SigningKeyPair(publicKey, privateKey);
    }

    public static EncryptionKeyPair generateEncryptionKeyPair() {
        final McElieceCCA2KeyPairGenerator generator = new McElieceCCA2KeyPairGenerator();
        // Same sequence as generateSigningKeyPair, using the McEliece CCA2 generator and
        // Config.MCELIECE_CCA2_PARAMETERS.
        generator.init(new McElieceCCA2KeyGenerationParameters(Utils.getSecureRandom(), Config.MCELIECE_CCA2_PARAMETERS));
        final AsymmetricCipherKeyPair asymmetricCipherKeyPair = generator.generateKeyPair();
        final EncryptionPublicKey publicKey = new EncryptionPublicKey((McElieceCCA2PublicKeyParameters) asymmetricCipherKeyPair.getPublic());
        final EncryptionPrivateKey privateKey = new EncryptionPrivateKey((McElieceCCA2PrivateKeyParameters) asymmetricCipherKeyPair.getPrivate());
        return new EncryptionKeyPair(publicKey, privateKey);
    }

    public static byte[] compress(byte[] data) {
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        // finish() marks the input as complete, so deflate eventually emits the end of the stream
        // and finished() turns true; without it the loop below never ends.
        deflater.finish();
        byte[] buffer = new byte[1024];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Output is drained in 1024-byte chunks until the whole stream is written; even empty
        // input gives a short non-empty zlib stream.
        while(!deflater.finished()) {
            final int count = deflater.deflate(buffer);
            byteArrayOutputStream.write(buffer, 0, count);
        }
        // end() releases the native zlib memory the Deflater holds.
        deflater.end();
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Expects a zlib stream such as compress produces; bytes after the end of the stream are
     * ignored, because the loop stops once finished() is true.
     */
    public static byte[] decompress(byte[] compressedData) throws DataFormatException {
        final Inflater inflater = new Inflater();
        inflater.setInput(compressedData);
        byte[] buffer = new byte[1024];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            while(!inflater.finished()) {
                final int count = inflater.inflate(buffer);
                // truncated input would otherwise loop forever
                if(count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Compressed data is incomplete.");
                }
                byteArrayOutputStream.write(buffer, 0, count);
            }
        } finally {
            // Kept in finally so the native memory is released even when the data is corrupt or
            // truncated.
            inflater.end();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Prefers the platform's strong SecureRandom; setSeed adds 256 bytes from getSeed to its
     * seeding instead of replacing it. If no strong algorithm is configured, a default
     * SecureRandom seeded with 256 bytes is used instead.
     */
    private static SecureRandom getSecureRandom() {
        try {
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            secureRandom.setSeed(SecureRandom.getSeed(256));
            return secureRandom;
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom(SecureRandom.getSeed(256));
        }
    }

    public static class ByteArraySerializer implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // A missing "bytes" field or bad Base64 fails before inflating.
                // DataFormatException is wrapped so that Gson callers see a JsonParseException.
                return Utils.decompress(Base64.decode(json.getAsJsonObject().get("bytes").getAsString()));
            } catch (DataFormatException e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject jsonObject = new JsonObject();
            // Compression runs before encoding, so the stored text is Base64 of the deflated
            // bytes, four characters for every three deflated bytes.
            jsonObject.addProperty("bytes", Base64.toBase64String(Utils.compress(src)));
            return jsonObject;
        }

    }

    public static class IntArraySerializer implements JsonSerializer<int[]>, JsonDeserializer<int[]> {

        @Override
        public int[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // context.deserialize routes the nested object through ByteArraySerializer, which
            // inflates it.
            final ByteBuffer bytes = ByteBuffer.wrap(context.deserialize(jsonObject.get("bytes"), byte[].class));
            final int size = jsonObject.get("size").getAsInt();
            // The long cast keeps the check from overflowing: a size of 600,000,000 times 4 is
            // 2,400,000,000, which as an int wraps negative and would pass. Surplus trailing bytes
            // are accepted and ignored.
            if(size < 0 || (long) size * 4 > bytes.remaining()) {
                throw new JsonParseException("Array size does not match data length.");
            }
            final int[] result = new int[size];
            for(int i = 0; i < size; ++i) {
                result[i] = bytes.getInt();
            }
            return result;
        }

        @Override
        public JsonElement serialize(int[] src, Type typeOfSrc, JsonSerializationContext context) {
            // ByteBuffer defaults to big-endian, so [1, 256] becomes 00 00 00 01 00 00 01 00 with
            // size 2.
            final ByteBuffer bytes = ByteBuffer.allocate(src.length * 4);
            for(int i: src) {
                bytes.putInt(i);
            }
            final JsonObject result = new JsonObject();
            result.addProperty("size", src.length);
            // bytes.array() is a byte[], so the context applies ByteArraySerializer and the packed
            // values get compressed.
            result.add("bytes", context.serialize(bytes.array()));
            return result;
        }
    }

    public static class ShortArraySerializer implements JsonSerializer<short[]>, JsonDeserializer<short[]> {

        @Override
        public short[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final ByteBuffer bytes = ByteBuffer.wrap(context.deserialize(jsonObject.get("bytes"), byte[].class));
            final int size = jsonObject.get("size").getAsInt();
            // Two bytes per element, with the same long-cast bound; extra bytes are ignored.
            if(size < 0 || (long) size * 2 > bytes.remaining()) {
                throw new JsonParseException("Array size does not match data length.");
            }
            final short[] result = new short[size];
            for(int i = 0; i < size; ++i) {
                result[i] = bytes.getShort();
            }
            return result;
        }

        @Override
        public JsonElement serialize(short[] src, Type typeOfSrc, JsonSerializationContext context) {
            // Example: [1, -1] packs to 00 01 FF FF.
            final ByteBuffer bytes = ByteBuffer.allocate(src.length * 2);
            for(short i: src) {
                bytes.putShort(i);
            }
            final JsonObject result = new JsonObject();
            result.addProperty("size", src.length);
            result.add("bytes", context.serialize(bytes.array()));
            return result;
        }
    }

    /**
     * Packs rows one after another, so sizew is the number of rows and sizeh the length of each
     * row.
     */
    public static class ShortArrayArraySerializer implements JsonSerializer<short[][]>, JsonDeserializer<short[][]> {

        @Override
        public short[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final ByteBuffer bytes = ByteBuffer.wrap(context.deserialize(jsonObject.get("bytes"), byte[].class));
            final int w = jsonObject.get("sizew").getAsInt();
            final int h = jsonObject.get("sizeh").getAsInt();
            // The long product avoids overflow: 40,000 by 40,000 needs 3,200,000,000 bytes, beyond
            // the int range.
            if(w < 0 || h < 0 || (long) w * h * 2 > bytes.remaining()) {
                throw new JsonParseException("Array size does not match data length.");
            }
            // The result is always rectangular, w rows of h shorts, filled in the order serialize
            // wrote them.
            final short[][] result = new short[w][h];
            for(int wi = 0; wi < w; ++wi) {
                for(int hi = 0; hi < h; ++hi) {
                    result[wi][hi] = bytes.getShort();
                }
            }
            return result;
        }

        @Override
        public JsonElement serialize(short[][] src, Type typeOfSrc, JsonSerializationContext context) {
            // Expects at least one row, since h is read from src[0], and every row of that same
            // length, because the buffer is sized from it.
            final int w = src.length;
            final int h = src[0].length;
            final ByteBuffer bytes = ByteBuffer.allocate(w * h * 2);
            for(short[] row: src) {
                for(short i: row) {
                    bytes.putShort(i);
                }
            }
            final JsonObject result = new JsonObject();
            result.addProperty("sizew", w);
            result.addProperty("sizeh", h);
            result.add("bytes", context.serialize(bytes.array()));
            return result;
        }
    }

}
