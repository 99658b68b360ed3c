/*
 * Wraps a JSON payload in a SignedMessage so that it can carry signatures, and builds two kinds of
 * payload. A trust payload records the fingerprints of an origin key and a target key plus a UTC
 * epoch-second timestamp. A timestamp payload embeds the raw bytes of another certificate's
 * message and is attached to that certificate as a sub-certificate. Sub-certificates form a tree
 * with no duplicates: a certificate equal to one already held is folded into it, and its own
 * children are merged in recursively. CertificateSerializer writes the message and the child list,
 * and rebuilds the tree through addSubcertificate.
 */
package ru.brilevel.diamanto.core.messages;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;

public final class Certificate {

  /**
   * Holds the JSON payload bytes and their signatures; equals compares only these payload bytes,
   * so two certificates with the same content count as one.
   */
  private final SignedMessage certificateMessage;
  /**
   * Kept free of equal entries by addSubcertificate; getSubCertificates exposes it only as a
   * read-only view.
   */
  private final List<Certificate> subCertificates = new ArrayList<>();

  /**
   * Encodes the JSON with the platform default charset, which is the same charset getType uses to
   * decode it. The new message starts with no signatures.
   */
  private Certificate(JsonObject data) {

    certificateMessage = new SignedMessage(Config.GSON.toJson(data).getBytes());
  }

  private Certificate(SignedMessage certificateMessage) {

    this.certificateMessage = certificateMessage;
  }

  /**
   * Both fingerprints use Config.DEFAULT_DIGEST, so they can only be compared with fingerprints
   * taken under that same digest.
   */
  public static Certificate createTrustCertificate(SigningKeyPair origin, SigningKeyPair target) {

    JsonObject certificate = new JsonObject();

    certificate.addProperty("type", CertificateType.TRUST.toString());
    certificate.add("origin", Config.GSON.toJsonTree(origin.getFingerprint(Config.DEFAULT_DIGEST)));
    certificate.add("target", Config.GSON.toJsonTree(target.getFingerprint(Config.DEFAULT_DIGEST)));
    // ZoneOffset.UTC.toString() is "Z", which ZoneId.of accepts as UTC; the epoch-second value
    // does not depend on the zone in any case.
    certificate.addProperty("timestamp", ZonedDateTime.now(ZoneId.of(ZoneOffset.UTC.toString())).toEpochSecond());

    return new Certificate(certificate);
  }

  /**
   * Same layout as the signing-key overload, but the target fingerprint comes from an encryption
   * key pair.
   */
  public static Certificate createTrustCertificate(SigningKeyPair origin, EncryptionKeyPair target) {

    JsonObject certificate = new JsonObject();

    certificate.addProperty("type", CertificateType.TRUST.toString());
    certificate.add("origin", Config.GSON.toJsonTree(origin.getFingerprint(Config.DEFAULT_DIGEST)));
    certificate.add("target", Config.GSON.toJsonTree(target.getFingerprint(Config.DEFAULT_DIGEST)));
    certificate.addProperty("timestamp", ZonedDateTime.now(ZoneId.of(ZoneOffset.UTC.toString())).toEpochSecond());

    return new Certificate(certificate);
  }

  /**
   * The payload stores the verified certificate's message bytes as a JSON byte array, not its
   * signatures or children.
   */
  public static Certificate createTimestampCertificate(Certificate certificateToVerify) {

    JsonObject certificateData = new JsonObject();

    certificateData.addProperty("type", CertificateType.TIMESTAMP_VALID.toString());
    certificateData.add("certificate", Config.GSON.toJsonTree(certificateToVerify.certificateMessage.getMessage(),
            byte[].class));

    Certificate certificate = new Certificate(certificateData);
    // Side effect: the new timestamp certificate also becomes a child of the certificate it
    // covers, or is merged into an equal child that already exists.
    certificateToVerify.addSubcertificate(certificate);
    return certificate;
  }

  /**
   * Copies the children of every list entry equal to target into target. Entries that are not
   * equal are ignored, and target's own payload and signatures stay unchanged.
   */
  public static void merge(Certificate target, List<Certificate> certificates) {

    certificates.forEach(certificate -> {
      if (certificate.equals(target)) {
        certificate.getSubCertificates().forEach(subCertificate -> {
          target.addSubcertificate(subCertificate);
        });
      }
    });
  }

  public static Certificate deserialize(String data) {

    return Config.GSON.fromJson(data, Certificate.class);
  }

  public SignedMessage getCertificateMessage() {

    return certificateMessage;
  }

  /**
   * Re-parses the payload on every call. valueOf throws IllegalArgumentException when the stored
   * name is not one of the CertificateType constants.
   */
  public CertificateType getType() {

    JsonObject certificate = Config.GSON.fromJson(new String(certificateMessage.getMessage()), JsonObject.class);
    return CertificateType.valueOf(certificate.get("type").getAsString());
  }

  /**
   * Example: this certificate holds child A, and an incoming certificate equal to A carries child
   * B. The incoming one is not stored; merge instead adds B under the existing A, recursing
   * through B's own children the same way.
   */
  public void addSubcertificate(Certificate certificate) {

    if (subCertificates.contains(certificate)) {
      Certificate crt = subCertificates.get(subCertificates.indexOf(certificate));
      Certificate.merge(crt, Collections.singletonList(certificate));
    } else {
      subCertificates.add(certificate);
    }
  }

  public List<Certificate> getSubCertificates() {

    return Collections.unmodifiableList(subCertificates);
  }

  public String serialize() {

    return Config.GSON.toJson(this);
  }

  /**
   * Compares only the signed message, whose equals checks payload bytes. Signatures and
   * sub-certificates play no part.
   */
  @Override
  public boolean equals(Object obj) {

    return !(obj == null || !(obj instanceof Certificate)) &&
            ((Certificate)obj).certificateMessage.equals(certificateMessage);
  }

  public enum CertificateType {
    TRUST,
    TIMESTAMP_VALID,
    UID_VALID,
    REVOKE
  }

  public static class CertificateSerializer implements JsonSerializer<Certificate>,
          JsonDeserializer<Certificate> {

    @Override
    public Certificate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

      JsonObject object = json.getAsJsonObject();
      SignedMessage message = context.deserialize(object.get("certificate"), SignedMessage.class);
      // Children go through addSubcertificate, so duplicates in the stored JSON are merged rather
      // than kept twice.
      Certificate certificate = new Certificate(message);
      List<Certificate> subs = Arrays.asList(context.deserialize(object.get("subcertificates"),
              Certificate[].class));
      subs.forEach(certificate::addSubcertificate);

      return certificate;
    }

    @Override
    public JsonElement serialize(Certificate src, Type typeOfSrc, JsonSerializationContext context) {

      JsonObject object = new JsonObject();
      // The message and children are written by the context, so nested certificates are serialized
      // by this same shape recursively.
      object.add("certificate", context.serialize(src.certificateMessage));
      object.add("subcertificates", context.serialize(src.subCertificates));
      return object;
    }
  }
}
