/*
 * Keeps a list of users in which no two share a main key; adding a user with a known main key
 * merges its key pairs into the stored user. Both lookups scan the list linearly and return the
 * first match, or null if there is none. They hash with whichever digest the query fingerprint
 * names. The JSON form is one users array, and reading it replays each entry through addUser so
 * that repeated users collapse into one.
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
import ru.brilevel.diamanto.core.Fingerprint;
import ru.brilevel.diamanto.core.keys.signing.SigningKeyPair;

public final class UsersStorage {

  private final List<User> users = new ArrayList<>();

  public static UsersStorage deserialize(String data) {

    return Config.GSON.fromJson(data, UsersStorage.class);
  }

  public void addUser(User user) {

    // contains relies on User.equals, so only the main key decides whether the incoming user is
    // merged or appended.
    if (users.contains(user)) {
      User containedUser = users.get(users.indexOf(user));
      User.merge(containedUser, Collections.singletonList(user));

    } else {
      users.add(user);
    }
  }

  public User findUser(Fingerprint fingerprint) {

    for (User user : users) {
      // The main key is hashed with the query's own digest on every comparison. A fingerprint
      // taken with any digest can therefore match, at the cost of recomputing the hash for each
      // stored user.
      if (user.mainKey.getFingerprint(fingerprint.digest).equals(fingerprint)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Only users' signingKeyPairs lists are searched. A main key is found here only if it was also
   * added to that list.
   */
  public SigningKeyPair findPublicKey(Fingerprint fingerprint) {

    for (User user : users) {
      for (SigningKeyPair pair : user.getSigningKeyPairs()) {
        if (pair.getFingerprint(fingerprint.digest).equals(fingerprint)) {
          return pair;
        }
      }
    }
    return null;
  }

  public List<User> getUsers() {

    return Collections.unmodifiableList(users);
  }

  public String serialize() {

    return Config.GSON.toJson(this);
  }

  public static class UsersStorageSerializer implements JsonSerializer<UsersStorage>,
          JsonDeserializer<UsersStorage> {

    @Override
    public UsersStorage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

      JsonObject object = json.getAsJsonObject();
      UsersStorage storage = new UsersStorage();
      User[] users = context.deserialize(object.get("users"), User[].class);
      for (User user : users) { // addUser() merges duplicate users
        storage.addUser(user);
      }

      return storage;
    }

    @Override
    public JsonElement serialize(UsersStorage src, Type typeOfSrc, JsonSerializationContext context) {

      JsonObject object = new JsonObject();
      // Writes the raw list field rather than the read-only view; each user is then encoded by the
      // context.
      object.add("users", context.serialize(src.users));

      return object;
    }
  }
}
