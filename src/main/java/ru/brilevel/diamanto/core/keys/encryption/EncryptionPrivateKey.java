/*
 * Holds a McEliece CCA2 private key from Bouncy Castle and turns ciphertexts made by
 * EncryptionPublicKey.encrypt back into SignedMessage objects. Decryption runs the Pointcheval
 * cipher in decrypt mode, decompresses the plaintext and parses it as a serialized SignedMessage.
 * The nested Gson adapter writes the key as its n and k sizes, encoded field, Goppa polynomial,
 * permutation and digest provider, and rebuilds the same parameters from them.
 */
package ru.brilevel.diamanto.core.keys.encryption;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2PrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mceliece.McEliecePointchevalCipher;
import org.bouncycastle.pqc.math.linearalgebra.GF2mField;
import org.bouncycastle.pqc.math.linearalgebra.Permutation;
import org.bouncycastle.pqc.math.linearalgebra.PolynomialGF2mSmallM;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.messages.EncryptedMessage;
import ru.brilevel.diamanto.core.messages.SignedMessage;

@SuppressWarnings("unused")
public final class EncryptionPrivateKey {
	private final McElieceCCA2PrivateKeyParameters privateKey;

	public EncryptionPrivateKey(McElieceCCA2PrivateKeyParameters privateKey) {
		this.privateKey = privateKey;
	}

	public static EncryptionPrivateKey deserialize(String data) {
		return Config.GSON.fromJson(data, EncryptionPrivateKey.class);
	}

	/**
	 * Decrypt encrypted message.
	 *
	 * @param encryptedMessage encrypted message
	 * @return signed message
	 */
	public SignedMessage decrypt(EncryptedMessage encryptedMessage) throws InvalidCipherTextException,
			DataFormatException {
		// A new cipher is built on every call and initialised with false, which selects decryption
		// with this private key.
		McEliecePointchevalCipher cipher = new McEliecePointchevalCipher();
		cipher.init(false, privateKey);
		// Undoes encrypt step by step: the cipher output is decompressed, turned into text with
		// the platform default charset (the same default getBytes uses when encrypting) and parsed
		// as a SignedMessage; a ciphertext the cipher rejects raises InvalidCipherTextException.
		return SignedMessage
				.deserialize(new String(Utils.decompress(cipher.messageDecrypt(encryptedMessage.getMessage()))));
	}

	public String serialize() {
		return Config.GSON.toJson(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares the full JSON text from serialize(), so every serialized parameter,
		// the digest included, must match, at the cost of two serializations per comparison.
		return obj != null && obj instanceof EncryptionPrivateKey &&
				((EncryptionPrivateKey) obj).serialize().equals(this.serialize());
	}

	public static class EncryptingPrivateKeySerializer implements JsonSerializer<EncryptionPrivateKey>,
			JsonDeserializer<EncryptionPrivateKey> {
		@Override
		public EncryptionPrivateKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject resultObject = json.getAsJsonObject();
			int n = resultObject.get("n").getAsInt();
			int k = resultObject.get("k").getAsInt();
			// The field is decoded first because the Goppa polynomial on the next line is built
			// over it, and the same field object is then passed into the key parameters.
			GF2mField field = new GF2mField(Config.GSON.fromJson(resultObject.get("field"), byte[].class));
			PolynomialGF2mSmallM gp = new PolynomialGF2mSmallM(field, Config.GSON
					.fromJson(resultObject.get("gp"), byte[].class));
			Permutation p = new Permutation(Config.GSON.fromJson(resultObject.get("p"), byte[].class));
			// The JSON holds a DigestProvider, which is turned back into the algorithm name that
			// the Bouncy Castle parameters take.
			String digest = ((Digests.DigestProvider) context
					.deserialize(resultObject.get("digest"), Digests.DigestProvider.class))
					.get().getAlgorithmName();
			return new EncryptionPrivateKey(
					new McElieceCCA2PrivateKeyParameters(n, k, field, gp, p, digest));
		}

		@Override
		public JsonElement serialize(EncryptionPrivateKey src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject resultObject = new JsonObject();
			McElieceCCA2PrivateKeyParameters privateKey = src.privateKey;
			resultObject.addProperty("n", privateKey.getN());
			resultObject.addProperty("k", privateKey.getK());
			resultObject.add("field", context.serialize(privateKey.getField().getEncoded(), byte[].class));
			resultObject.add("gp", context.serialize(privateKey.getGoppaPoly().getEncoded(), byte[].class));
			resultObject.add("p", context.serialize(privateKey.getP().getEncoded(), byte[].class));
			// The parameters' digest name is mapped to a DigestProvider before writing;
			// deserialize reverses this mapping.
			resultObject.add("digest", context
					.serialize(Digests.getDigestProvider(privateKey.getDigest()), Digests.DigestProvider.class));
			return resultObject;
		}
	}
}
