/*
 * Plain id and name holder whose toString returns the name.
 */
package se.dravavia.tesmobile.data;

public class Team {
  public String id;
  public String name;

  public Team() {
  }

  @Override
  public String toString() {
    return name;
  }
}
