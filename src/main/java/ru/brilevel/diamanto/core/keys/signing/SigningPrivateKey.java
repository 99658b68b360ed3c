/*
 * Wraps Bouncy Castle Rainbow private key parameters, and signs a message by hashing it with the
 * configured default digest and then applying the Rainbow signer. The nested Gson adapter stores
 * the six key components as named JSON fields and rebuilds the parameters from them. Serialize and
 * deserialize must agree on those field names.
 */
package ru.brilevel.diamanto.core.keys.signing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.pqc.crypto.DigestingMessageSigner;
import org.bouncycastle.pqc.crypto.rainbow.Layer;
import org.bouncycastle.pqc.crypto.rainbow.RainbowPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.rainbow.RainbowSigner;

import ru.brilevel.diamanto.core.Config;
import ru.brilevel.diamanto.core.messages.SignedMessage;

public final class SigningPrivateKey {
    private final RainbowPrivateKeyParameters privateKey;

    public SigningPrivateKey(RainbowPrivateKeyParameters privateKey) {
        this.privateKey = privateKey;
    }

    public static SigningPrivateKey deserialize(String data) {
        return Config.GSON.fromJson(data, SigningPrivateKey.class);
    }

    public String serialize() {
        return Config.GSON.toJson(this);
    }

    /**
     * A new signer is created and initialised for signing (true) on each call, so no signer state
     * is shared between calls. It signs the Config.DEFAULT_DIGEST digest of the whole message.
     */
    public byte[] signMessage(SignedMessage signedMessage) {
        // SigningPublicKey.verify hashes with the same Config.DEFAULT_DIGEST, so changing the
        // digest on one side alone would make signatures fail to verify.
        final DigestingMessageSigner signer = new DigestingMessageSigner(new RainbowSigner(), Config.DEFAULT_DIGEST.get());
        signer.init(true, privateKey);

        final byte[] message = signedMessage.getMessage();
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static class SigningPrivateKeySerialization implements JsonSerializer<SigningPrivateKey>, JsonDeserializer<SigningPrivateKey> {

        @Override
        public SigningPrivateKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();

            // Field names must match those written by serialize. The JSON key A1inv holds getInvA1
            // and A2inv holds getInvA2.
            short[][] A1inv = context.deserialize(object.get("A1inv"), short[][].class);
            short[] b1 = context.deserialize(object.get("b1"), short[].class);
            short[][] A2inv = context.deserialize(object.get("A2inv"), short[][].class);
            short[] b2 = context.deserialize(object.get("b2"), short[].class);
            int[] vi = context.deserialize(object.get("vi"), int[].class);
            Layer[] layers = context.deserialize(object.get("layers"), Layer[].class);

            // Argument order follows the RainbowPrivateKeyParameters constructor: inverse A1, b1,
            // inverse A2, b2, vi, then layers.
            return new SigningPrivateKey(new RainbowPrivateKeyParameters(A1inv, b1, A2inv, b2, vi, layers));
        }

        @Override
        public JsonElement serialize(SigningPrivateKey src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            RainbowPrivateKeyParameters privateKey = src.privateKey;

            object.add("A1inv", context.serialize(privateKey.getInvA1()));
            object.add("b1", context.serialize(privateKey.getB1()));
            object.add("A2inv", context.serialize(privateKey.getInvA2()));
            object.add("b2", context.serialize(privateKey.getB2()));
            object.add("vi", context.serialize(privateKey.getVi()));
            // The Layer array is serialized through the context, so its JSON shape comes from
            // however the active Gson instance handles Layer.
            object.add("layers", context.serialize(privateKey.getLayers()));

            return object;
        }
    }
}
