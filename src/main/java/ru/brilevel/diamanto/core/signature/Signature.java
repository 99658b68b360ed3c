/*
 * Holds raw signature bytes together with either the signing key pair that made them or just that
 * key's public fingerprint. Only the key pair form can verify, because verify needs signer and
 * returns false without it. The JSON form stores the bytes and the fingerprint and never the key
 * pair, so every deserialized signature takes the fingerprint-only form. equals picks its
 * comparison according to which form each side has.
 */
package ru.brilevel.diamanto.core.signature;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;

public final class Signature {

  private final byte[] signature;
  private SigningKeyPair signer;
  /**
   * Set directly by the fingerprint constructor, or filled lazily from signer by getFingerprint
   * and cached.
   */
  private Fingerprint publicKeyFingerprint;

  /**
   * Builds the fingerprint-only form: signer stays null, so verify on this instance always returns
   * false.
   */
  public Signature(byte[] signature, Fingerprint publicKeyFingerprint) {

    this.signature = signature;
    this.publicKeyFingerprint = publicKeyFingerprint;
  }

  public Signature(byte[] signature, SigningKeyPair signer) {

    this.signature = Utils.cloneArray(signature);
    this.signer = signer;
  }

  public static Signature deserialize(String data) {

    return Config.GSON.fromJson(data, Signature.class);
  }

  public byte[] getSignature() {

    return Utils.cloneArray(signature);
  }

  public final String serialize() {

    return Config.GSON.toJson(this, Signature.class);
  }

  public SigningKeyPair getSigner() {

    return signer;
  }

  public boolean verify(byte[] message) {

    return signer != null && signer.verify(this, message);
  }

  /**
   * Computes the fingerprint with Config.DEFAULT_DIGEST on first use, so a signature built from a
   * key pair serializes under that digest.
   */
  public Fingerprint getFingerprint() {

    if (publicKeyFingerprint == null) {
      publicKeyFingerprint = signer.getFingerprint(Config.DEFAULT_DIGEST);
    }
    return publicKeyFingerprint;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj instanceof Signature) {
      Signature sig = (Signature)obj;
      // When either side lacks a key pair, the signers are matched by fingerprint. This lets a
      // deserialized signature equal the locally created one it came from, provided both
      // fingerprints use the same digest.
      if (signer == null || sig.getSigner() == null) {
        return Arrays.equals(signature, sig.getSignature()) &&
                getFingerprint().equals(sig.getFingerprint());

      } else {
        // With both key pairs present, key pair equality replaces the fingerprint comparison.
        return Arrays.equals(signature, sig.getSignature()) && Objects.equals(signer, sig.getSigner());
      }
    }
    return false;
  }

  public static final class SignatureSerializer implements JsonSerializer<Signature>,
          JsonDeserializer<Signature> {

    @Override
    public Signature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

      JsonObject object = json.getAsJsonObject();
      byte[] signature = Config.GSON.fromJson(object.get("signature"), byte[].class);
      Fingerprint fingerprint = Config.GSON.fromJson(object.getAsJsonObject("publicKeyFingerprint"),
              Fingerprint.class);
      return new Signature(signature, fingerprint);
    }

    @Override
    public JsonElement serialize(Signature src, Type typeOfSrc, JsonSerializationContext context) {

      JsonObject object = new JsonObject();
      object.add("signature", Config.GSON.toJsonTree(src.getSignature()));
      // Calls getFingerprint, so serializing a key-pair signature also caches its fingerprint.
      object.add("publicKeyFingerprint", context.serialize(src.getFingerprint()));
      return object;
    }
  }
}
