/*
 * Checks the Digests registry, which ties numeric ids, provider objects and algorithm names
 * together. Other tests cover its rejection of unregistered digests and of fingerprints of the
 * wrong length, the round trip through Utils.compress and Utils.decompress, and Gson's reading of
 * primitive arrays whose declared size must match the bytes given.
 */
package ru.brilevel.diamanto.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.junit.jupiter.api.Test;

import ru.brilevel.diamanto.core.exceptions.InvalidDigestException;

class CoreTest {

    @Test
    void digestsMapIdsProvidersAndNamesBothWays() {
        for (Map.Entry<Integer, Digests.DigestProvider> entry : Digests.DIGESTS.entrySet()) {
            final Digests.DigestProvider provider = entry.getValue();
            assertSame(provider, Digests.getDigestProvider(entry.getKey()));
            assertEquals(entry.getKey(), provider.getDigestID());
            // Looking up the algorithm name of a fresh digest instance must return the very
            // registered provider, and deserialize likewise resolves to that instance rather than
            // a new one.
            assertSame(provider, Digests.getDigestProvider(provider.get().getAlgorithmName()));
            assertSame(provider, Digests.DigestProvider.deserialize(provider.serialize()));
        }
    }

    @Test
    void unknownDigestIsRejected() {
        final Digests.DigestProvider md5 = new Digests.DigestProvider() {
            @Override
            public Digest get() {
                return new MD5Digest();
            }
        };
        assertThrows(InvalidDigestException.class, () -> Digests.getDigestProvider(9));
        assertThrows(InvalidDigestException.class, md5::getDigestID);
        // Unlike an unknown id, an unknown name yields null instead of throwing.
        assertNull(Digests.getDigestProvider("MD5"));
        assertThrows(InvalidDigestException.class, () -> Digests.DigestProvider.deserialize("{\"digestID\":0}"));
        // A fingerprint's length must equal its digest's output size, and 16 bytes are too short
        // for SHA-256's 32.
        assertThrows(InvalidDigestException.class, () -> new Fingerprint(Digests.SHA256, new byte[16]));
    }

    @Test
    void compressedDataDecompressesAndTruncatedDataIsRejected() throws DataFormatException {
        final byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // i*i taken modulo 256 repeats every 128 bytes, since (i+128)² differs from i² by a
            // multiple of 256, so the data compresses well.
            data[i] = (byte) (i * i);
        }
        final byte[] compressed = Utils.compress(data);
        assertTrue(compressed.length < data.length);
        assertArrayEquals(data, Utils.decompress(compressed));
        // Cutting the compressed stream in half must surface as DataFormatException, not as short
        // output.
        assertThrows(DataFormatException.class, () -> Utils.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
    }

    @Test
    void arrayOfWrongSizeIsRejected() {
        final String bytes = Config.GSON.toJson(new byte[4]);
        // Four bytes hold exactly one 4-byte int, so size 1 reads back as a single zero. Size 2
        // would need 8 bytes, a short array of size 3 would need 6, and a 2 by 2 short grid would
        // need 8.
        assertArrayEquals(new int[1], Config.GSON.fromJson("{\"size\":1,\"bytes\":" + bytes + "}", int[].class));
        assertThrows(JsonParseException.class, () -> Config.GSON.fromJson("{\"size\":2,\"bytes\":" + bytes + "}", int[].class));
        assertThrows(JsonParseException.class, () -> Config.GSON.fromJson("{\"size\":3,\"bytes\":" + bytes + "}", short[].class));
        assertThrows(JsonParseException.class,
                () -> Config.GSON.fromJson("{\"sizew\":2,\"sizeh\":2,\"bytes\":" + bytes + "}", short[][].class));
    }
}
