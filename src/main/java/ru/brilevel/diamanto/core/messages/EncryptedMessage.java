/*
 * Holds ciphertext bytes, passing them through Utils.cloneArray both when stored and when read
 * back.
 */
package ru.brilevel.diamanto.core.messages;

import ru.brilevel.diamanto.core.Utils;

public final class EncryptedMessage {

  private byte[] encryptedMessage;

  public EncryptedMessage(byte[] encryptedMessage) {

    this.encryptedMessage = Utils.cloneArray(encryptedMessage);
  }

  public byte[] getMessage() {

    return Utils.cloneArray(encryptedMessage);
  }
}
