/*
 * Groups signing and encryption key pairs under a main signing key, which alone decides whether
 * two users are equal. Adding a key pair equal to one already held merges it into the stored pair
 * instead of adding a second entry. merge uses the same adders to fold in other users with the
 * same main key. The JSON form holds the main key and both key lists. Deserialization appends
 * straight to the lists, so equal pairs in the input are kept as separate entries.
 */
package ru.brilevel.diamanto.core.user;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.keys.encryption.EncryptionKeyPair;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;

public final class User {

  /**
   * The identity of the user: equals compares only this key, and UsersStorage.findUser matches on
   * its fingerprint.
   */
  public final SigningKeyPair mainKey;
  /**
   * Additional signing keys, without duplicates when filled through addSigningKeyPair;
   * UsersStorage.findPublicKey searches this list and not mainKey.
   */
  private final List<SigningKeyPair> signingKeyPairs = new ArrayList<>();
  private final List<EncryptionKeyPair> encryptionKeyPairs = new ArrayList<>();
  private final List<UID> UIDs = new ArrayList<>();

  public User(SigningKeyPair mainKey) {

    this.mainKey = mainKey;
  }

  public static User deserialize(String data) {

    return Config.GSON.fromJson(data, User.class);
  }

  /**
   * Only entries equal to target, meaning the same main key, contribute. Each of their key pairs
   * goes through target's adders, so pairs target already holds are merged rather than duplicated.
   */
  public static void merge(User target, List<User> users) {

    users.forEach(user -> {
      if (user.equals(target)) {
        user.getSigningKeyPairs().forEach(target::addSigningKeyPair);
        user.getEncryptionKeyPairs().forEach(target::addEncryptionLeyPair);
      }
    });
  }

  public List<SigningKeyPair> getSigningKeyPairs() {

    return Collections.unmodifiableList(signingKeyPairs);
  }

  public List<EncryptionKeyPair> getEncryptionKeyPairs() {

    return Collections.unmodifiableList(encryptionKeyPairs);
  }

  public String serialize() {

    return Config.GSON.toJson(this);
  }

  public void addSigningKeyPair(SigningKeyPair pair) {

    // contains and indexOf both use SigningKeyPair.equals, so the merge target is the first stored
    // pair equal to the incoming one.
    if (signingKeyPairs.contains(pair)) {
      SigningKeyPair containedPair = signingKeyPairs.get(signingKeyPairs.indexOf(pair));
      SigningKeyPair.merge(containedPair, Collections.singletonList(pair));

    } else {
      signingKeyPairs.add(pair);
    }
  }

  /**
   * Same add-or-merge rule as addSigningKeyPair, applied to encryption key pairs.
   */
  public void addEncryptionLeyPair(EncryptionKeyPair pair) {

    if (encryptionKeyPairs.contains(pair)) {
      EncryptionKeyPair containedPair = encryptionKeyPairs.get(encryptionKeyPairs.indexOf(pair));
      EncryptionKeyPair.merge(containedPair, Collections.singletonList(pair));

    } else {
      encryptionKeyPairs.add(pair);
    }
  }

  @Override
  public boolean equals(Object obj) {

    // The main key decides equality; the key lists are ignored, which is why equal users can carry
    // different keys and be merged.
    return !(obj == null || !(obj instanceof User)) && ((User)obj).mainKey.equals(mainKey);
  }

  public static class UserSerializer implements JsonSerializer<User>, JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

      JsonObject object = json.getAsJsonObject();
      User user = new User(context.deserialize(object.get("mainKey"), SigningKeyPair.class));
      SigningKeyPair[] signingKeyPairs = context.deserialize(object.get("signingKeyPairs"),
              SigningKeyPair[].class);
      // Appends without the contains check, so the list keeps whatever entries and order the JSON
      // had.
      for (SigningKeyPair signingKeyPair : signingKeyPairs) {
        user.signingKeyPairs.add(signingKeyPair);
      }

      EncryptionKeyPair[] encryptionKeyPairs = context.deserialize(object.get("encryptionKeyPairs"),
              EncryptionKeyPair[].class);
      for (EncryptionKeyPair encryptionKeyPair : encryptionKeyPairs) {
        user.encryptionKeyPairs.add(encryptionKeyPair);
      }

      return user;
    }

    @Override
    public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {

      JsonObject object = new JsonObject();
      object.add("mainKey", context.serialize(src.mainKey));
      // Passes the read-only views from the getters; the context writes them as JSON arrays, and
      // the deserializer reads those back as SigningKeyPair[] and EncryptionKeyPair[].
      object.add("signingKeyPairs", context.serialize(src.getSigningKeyPairs()));
      object.add("encryptionKeyPairs", context.serialize(src.getEncryptionKeyPairs()));

      return object;
    }
  }
}
