/*
 * Holds a first and last name as public final fields.
 */
package ru.brilevel.diamanto.core.user;

public class UID {

  public final String firstName;
  public final String lastName;

  public UID(String firstName, String lastName) {
    this.firstName = firstName;
    this.lastName = lastName;
  }
}
