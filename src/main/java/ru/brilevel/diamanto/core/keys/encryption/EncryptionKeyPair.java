package ru.brilevel.diamanto.core.keys.encryption;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.InvalidCipherTextException;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.exceptions.InvalidDigestException;
import ru.brilevel.diamanto.core.exceptions.NoPrivateKeyException;
import ru.brilevel.diamanto.core.exceptions.VerifyException;
import ru.brilevel.diamanto.core.messages.EncryptedMessage;
import ru.brilevel.diamanto.core.messages.SignedMessage;

/**
 * Pairs a public key with an optional private key. Any private key it holds has passed
 * verifyPrivateKey against publicKey, because both the constructor and addPrivateKey check it.
 */
@SuppressWarnings("unused")
public final class EncryptionKeyPair {
	public final EncryptionPublicKey publicKey;
	private EncryptionPrivateKey privateKey;

	/**
	 * Rejects a private key that cannot round-trip a test message through publicKey, so the pair
	 * never holds a mismatched key.
	 */
	public EncryptionKeyPair(EncryptionPublicKey publicKey, EncryptionPrivateKey privateKey) {
		this.publicKey = publicKey;
		if (!verifyPrivateKey(privateKey))
			throw new VerifyException("Private key is invalid");
		this.privateKey = privateKey;
	}

	/**
	 * Public-only pair. hasPrivateKey returns false until addPrivateKey succeeds.
	 */
	public EncryptionKeyPair(EncryptionPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Merge target with list with same keys.
	 *
	 * @param target target
	 * @param encryptionKeyPairs same keys
	 */
	public static void merge(EncryptionKeyPair target, List<EncryptionKeyPair> encryptionKeyPairs) {
		// Entries whose public key differs from target's are skipped. Certificates are merged from
		// every matching entry. The private key is taken only from the first matching entry that
		// has one, and it is still verified.
		encryptionKeyPairs.forEach(encryptionKeyPair -> {
			if (encryptionKeyPair.publicKey.equals(target.publicKey)) {
				EncryptionPublicKey.merge(target.publicKey,
						Collections.singletonList(encryptionKeyPair.publicKey));
				if (!target.hasPrivateKey() && encryptionKeyPair.hasPrivateKey())
					target.addPrivateKey(encryptionKeyPair.privateKey);
			}
		});
	}

	public static EncryptionKeyPair deserialize(String data) {
		return Config.GSON.fromJson(data, EncryptionKeyPair.class);
	}

	public String serialize() {
		return Config.GSON.toJson(this);
	}

	/**
	 * Check is this keypair have private key.
	 *
	 * @return true if this have private key
	 */
	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	/**
	 * Try add private key to this keypair. If successful return true. If keypair already have private key
	 * return false.
	 *
	 * @param privateKey private key
	 * @return boolean result
	 * @throws VerifyException if private key is invalid
	 */
	public boolean addPrivateKey(EncryptionPrivateKey privateKey) throws VerifyException {
		if (this.privateKey == null) {
			if (verifyPrivateKey(privateKey)) {
				this.privateKey = privateKey;
				return true;
			} else
				throw new VerifyException("Private key is not valid");
		}
		return false;
	}

	/**
	 * Check if private key is valid.
	 *
	 * @param privateKey private key for check.
	 * @return is it valid
	 */
	public boolean verifyPrivateKey(EncryptionPrivateKey privateKey) {
		// Round-trip test: encrypt 128 random bytes with this pair's public key and accept the
		// private key only if decryption gives back the same bytes. A decryption error counts as a
		// mismatch, not an exception.
		byte[] bytes = new byte[128];
		new Random().nextBytes(bytes);
		SignedMessage signedMessage = new SignedMessage(bytes);
		EncryptedMessage encryptedMessage = publicKey.encrypt(signedMessage);
		SignedMessage decryptedMessage;
		try {
			decryptedMessage = privateKey.decrypt(encryptedMessage);
		} catch (DataFormatException | InvalidCipherTextException ignore) {
			return false;
		}

		return Arrays.equals(decryptedMessage.getMessage(), signedMessage.getMessage());
	}

	/**
	 * Decrypt encrypted message with the private key of this keypair.
	 *
	 * @param encryptedMessage encrypted message
	 * @return signed message
	 * @throws NoPrivateKeyException if this keypair have no private key
	 */
	public SignedMessage decrypt(EncryptedMessage encryptedMessage) throws NoPrivateKeyException,
			InvalidCipherTextException, DataFormatException {
		if (privateKey == null)
			throw new NoPrivateKeyException();
		return privateKey.decrypt(encryptedMessage);
	}

	/**
	 * Get fingerprint for public key.
	 *
	 * @param digestProvider digest provider
	 * @return Fingerprint
	 * @throws InvalidDigestException if digest is invalid
	 */
	public Fingerprint getFingerprint(Digests.DigestProvider digestProvider) throws InvalidDigestException {
		return publicKey.getFingerprint(digestProvider);
	}

	/**
	 * Only the public key counts, so pairs with and without a private key compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof EncryptionKeyPair && ((EncryptionKeyPair) obj).publicKey.equals(publicKey);
	}

	public static class EncryptionKeyPairSerialize implements JsonSerializer<EncryptionKeyPair>,
			JsonDeserializer<EncryptionKeyPair> {
		@Override
		public EncryptionKeyPair deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			// The private key goes through addPrivateKey, so stored JSON whose key does not match
			// publicKey fails here with VerifyException.
			EncryptionKeyPair encryptionKeyPair = new EncryptionKeyPair(context
					.deserialize(jsonObject.get("publicKey"), EncryptionPublicKey.class));
			if (jsonObject.has("privateKey"))
				encryptionKeyPair.addPrivateKey(context.deserialize(jsonObject.get("privateKey"),
						EncryptionPrivateKey.class));
			return encryptionKeyPair;
		}

		@Override
		public JsonElement serialize(EncryptionKeyPair src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("publicKey", context.serialize(src.publicKey));
			// The privateKey field is left out for public-only pairs, and deserialize relies on
			// its absence.
			if (src.hasPrivateKey())
				jsonObject.add("privateKey", context.serialize(src.privateKey));
			return jsonObject;
		}
	}
}
