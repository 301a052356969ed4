/*
 * Serializable login record whose equality and hash use only name and password, so two users with
 * the same pair are equal and hash alike. pwd2, personnelId and teamId play no part.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class User implements Serializable {
  private static final long serialVersionUID = -594007894311048063L;

  public String name;
  public String password = "";
  public String pwd2 = "";
  public String personnelId;
  public String teamId;

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof User) {
      if (((User) o).name.equals(name) && ((User) o).password.equals(password)) {
        result = true;
      }
    }

    return result;
  }

  @Override
  public int hashCode() {
    int h = name == null ? 0 : name.hashCode();
    return 31 * h + (password == null ? 0 : password.hashCode());
  }
}
