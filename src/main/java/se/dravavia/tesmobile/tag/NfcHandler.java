/*
 * Declares an empty public class with no fields or methods.
 */
package se.dravavia.tesmobile.tag;

public class NfcHandler {

}
