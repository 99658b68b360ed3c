/*
 * Pairs a fixed message body with a list of signatures over it. Identity rests on the body bytes
 * alone, which lets merge pool the signatures of equal messages. Signatures added through
 * addSignature must not already be present and must verify against the body. The JSON form stores
 * the body as a byte array and the signatures as a list. On reading, those signatures are put
 * straight into the list without that verification.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.Utils;
import ru.brilevel.diamanto.core.signature.Signature;

public final class SignedMessage {

  /**
   * The body is copied on entry and on each getMessage call, and never changes after construction.
   */
  private final byte[] message;
  private final List<Signature> signatures = new ArrayList<>();

  public SignedMessage(byte[] message) {

    this.message = Utils.cloneArray(message);
  }

  public static SignedMessage deserialize(String data) {

    return Config.GSON.fromJson(data, SignedMessage.class);
  }

  /**
   * For each list entry whose body bytes match target, every signature is offered to
   * target.addSignature, so each one is still checked for duplicates and verified.
   */
  public static void merge(SignedMessage target, List<SignedMessage> messages) {

    messages.forEach(signedMessage -> {
      if (signedMessage.equals(target)) {
        signedMessage.getSignatures().forEach(target::addSignature);
      }
    });
  }

  public void addSignature(Signature signature) {

    // The duplicate check comes first, so an already stored signature is not verified again. A
    // signature that fails verification is dropped without any error.
    if (!signatures.contains(signature)) {
      if (signature.verify(message)) {
        signatures.add(signature);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {

    // Signatures are ignored, so a message with no signatures equals a signed copy of the same
    // bytes.
    return !(obj == null || !(obj instanceof SignedMessage)) &&
            Arrays.equals(((SignedMessage)obj).getMessage(), message);
  }

  public byte[] getMessage() {

    return Utils.cloneArray(message);
  }

  public String serialize() {

    return Config.GSON.toJson(this);
  }

  public List<Signature> getSignatures() {

    return Collections.unmodifiableList(signatures);
  }

  public static class SignedMessageSerializer implements JsonSerializer<SignedMessage>,
          JsonDeserializer<SignedMessage> {

    @Override
    public SignedMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

      JsonObject object = json.getAsJsonObject();
      // Reads through Config.GSON, not the deserialization context, so whatever adapters that
      // instance holds apply to the body and signatures.
      SignedMessage message = new SignedMessage(Config.GSON.fromJson(object.get("message"), byte[].class));
      List<Signature> signatures = Arrays.asList(Config.GSON.fromJson(object.get("signatures"), Signature[].class));
      // Adds directly to the list, skipping the duplicate and verification checks that
      // addSignature applies.
      message.signatures.addAll(signatures);

      return message;
    }

    @Override
    public JsonElement serialize(SignedMessage src, Type typeOfSrc, JsonSerializationContext context) {

      JsonObject object = new JsonObject();
      object.add("message", Config.GSON.toJsonTree(src.message, byte[].class));
      object.add("signatures", Config.GSON.toJsonTree(src.signatures));
      return object;
    }
  }
}
