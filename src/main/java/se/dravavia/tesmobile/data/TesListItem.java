/*
 * Serializable list entry whose toString returns only itemText; subCategory starts empty, and the
 * other fields start null or false.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class TesListItem implements Serializable {
  private static final long serialVersionUID = 4429161921310867269L;

  public String itemId;
  public String itemText;

  public String type;

  public boolean serviceType;

  public String subCategory = "";

  @Override
  public String toString() {
    return itemText;
  }
}
