/*
 * Wraps a McEliece CCA2 public key together with the certificates attached to it. encrypt
 * serializes a SignedMessage, compresses it and encrypts it with the Pointcheval cipher, giving
 * the input that EncryptionPrivateKey.decrypt expects. Key identity rests on the matrix and its
 * sizes, not on certificates, so merge pools certificates from keys that compare equal. The nested
 * Gson adapter writes n, t, the encoded matrix, the digest provider and the certificates, and
 * rebuilds the list through addCertificate.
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.pqc.crypto.mceliece.McElieceCCA2PublicKeyParameters;
import org.bouncycastle.pqc.crypto.mceliece.McEliecePointchevalCipher;
import org.bouncycastle.pqc.math.linearalgebra.GF2Matrix;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Digests;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.exceptions.InvalidDigestException;
import ru.brilevel.diamanto.core.messages.Certificate;
import ru.brilevel.diamanto.core.messages.EncryptedMessage;
import ru.brilevel.diamanto.core.messages.SignedMessage;

@SuppressWarnings("unused")
public final class EncryptionPublicKey {
	private final McElieceCCA2PublicKeyParameters publicKey;
	/**
	 * The list is only changed through addCertificate, which keeps at most one entry per equal
	 * certificate; callers get a read-only view.
	 */
	private final List<Certificate> certificates = new ArrayList<>();

	/**
	 * Create new public key class.
	 *
	 * @param publicKey public key parameters.
	 */
	public EncryptionPublicKey(McElieceCCA2PublicKeyParameters publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Merge target public key with other public keys.
	 *
	 * @param target basic public key
	 * @param encryptionPublicKeys list of public keys for merge with basic
	 */
	public static void merge(EncryptionPublicKey target, List<EncryptionPublicKey> encryptionPublicKeys) {
		encryptionPublicKeys.forEach(publicKey -> {
			// Only keys equal to target contribute, and each certificate passes through
			// addCertificate, so one already on target is merged into the stored entry instead of
			// duplicated.
			if (publicKey.equals(target))
				publicKey.certificates.forEach(target::addCertificate);
		});
	}

	public static EncryptionPublicKey deserialize(String data) {
		return Config.GSON.fromJson(data, EncryptionPublicKey.class);
	}

	/**
	 * Encrypt signed message and return encrypted message.
	 *
	 * @param message signed message.
	 * @return encrypted message.
	 */
	public EncryptedMessage encrypt(SignedMessage message) {
		McEliecePointchevalCipher cipher = new McEliecePointchevalCipher();
		cipher.init(true, publicKey);
		// The message travels as its serialized text, encoded with the platform default charset
		// and compressed before encryption.
		return new EncryptedMessage(cipher.messageEncrypt(Utils.compress(message.serialize().getBytes())));
	}

	public String serialize() {
		return Config.GSON.toJson(this);
	}

	/**
	 * Get fingerprint for public key.
	 *
	 * @param digestProvider digest provider
	 * @return Fingerprint
	 * @throws InvalidDigestException if digest is invalid
	 */
	public Fingerprint getFingerprint(Digests.DigestProvider digestProvider) throws InvalidDigestException {
		byte[] bytes = publicKey.getG().getEncoded();
		// Room for three 4-byte ints (n, t, digest ID) plus the matrix encoding; with a 100-byte
		// encoding the buffer is 112 bytes and is filled exactly, so hashing up to capacity()
		// covers only written data.
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 12);
		buffer.putInt(publicKey.getN());
		buffer.putInt(publicKey.getT());
		buffer.put(bytes);
		// Including the key's own digest ID gives different fingerprints for the same matrix under
		// different digests, although equals treats those keys as equal.
		buffer.putInt(Digests.getDigestProvider(publicKey.getDigest()).getDigestID());
		Digest digest = digestProvider.get();
		digest.update(buffer.array(), 0, buffer.capacity());
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return new Fingerprint(digestProvider, result);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the n, t and k sizes and the byte encoding of the public matrix; the digest and
		// certificates play no part.
		return obj != null && obj instanceof EncryptionPublicKey &&
				((EncryptionPublicKey) obj).publicKey.getN() == publicKey.getN() &&
				((EncryptionPublicKey) obj).publicKey.getT() == publicKey.getT() &&
				((EncryptionPublicKey) obj).publicKey.getK() == publicKey.getK() &&
				Arrays.equals(((EncryptionPublicKey) obj).publicKey.getG().getEncoded(),
						publicKey.getG().getEncoded());
	}

	/**
	 * Add new certificate to public key. If certificate already exist they will be merged.
	 *
	 * @param certificate certificate
	 */
	public void addCertificate(Certificate certificate) {
		// Relies on Certificate.equals: an equal certificate is merged into the stored one, so the
		// list never gains a second equal entry.
		if (certificates.contains(certificate)) {
			Certificate target = certificates.get(certificates.indexOf(certificate));
			Certificate.merge(target, Collections.singletonList(certificate));
		} else
			certificates.add(certificate);
	}

	public List<Certificate> getCertificates() {
		// Read-only view backed by the live list, so later additions show through it.
		return Collections.unmodifiableList(certificates);
	}

	public static class EncryptionPublicKeySerializer implements JsonSerializer<EncryptionPublicKey>,
			JsonDeserializer<EncryptionPublicKey> {
		@Override
		public JsonElement serialize(EncryptionPublicKey src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject resultObject = new JsonObject();
			McElieceCCA2PublicKeyParameters publicKey = src.publicKey;
			resultObject.addProperty("n", publicKey.getN());
			resultObject.addProperty("t", publicKey.getT());
			resultObject.add("g", Config.GSON.toJsonTree(publicKey.getG().getEncoded()));
			resultObject.add("digest", context
					.serialize(Digests.getDigestProvider(publicKey.getDigest()), Digests.DigestProvider.class));
			resultObject.add("certificates", context.serialize(src.certificates));
			return resultObject;
		}

		@Override
		public EncryptionPublicKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject resultObject = json.getAsJsonObject();
			int n = resultObject.get("n").getAsInt();
			int t = resultObject.get("t").getAsInt();
			GF2Matrix g = new GF2Matrix(Config.GSON.fromJson(resultObject.get("g"), byte[].class));
			String digest = ((Digests.DigestProvider) context
					.deserialize(resultObject.get("digest"), Digests.DigestProvider.class))
					.get().getAlgorithmName();
			Certificate[] certificates = context
					.deserialize(resultObject.get("certificates"), Certificate[].class);
			EncryptionPublicKey pub = new EncryptionPublicKey(
					new McElieceCCA2PublicKeyParameters(n, t, g, digest));
			// Adding through addCertificate makes equal entries in the JSON array collapse into
			// one merged certificate.
			for (Certificate certificate : certificates)
				pub.addCertificate(certificate);
			return pub;
		}
	}
}
