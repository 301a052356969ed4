/*
 * Serializable service description whose equality depends only on id; a Service can also be
 * compared directly with a String holding an id.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class Service implements Serializable {
  private static final long serialVersionUID = 5804387739326242098L;
  /**
   * Type of service.
   */
  public String type;

  /**
   * Unique identifier for the service.
   */
  public String id;

  public String name;

  public boolean serviceType;

  public String subCategory;

  public Service() {
  }

  public Service(Service s) {
    copy(s);
  }

  /**
   * Overwrites all five fields of this object with those of s.
   */
  public void copy(Service s) {
    this.type = s.type;
    this.id = s.id;
    this.name = s.name;
    this.serviceType = s.serviceType;
    this.subCategory = s.subCategory;
  }

  @Override
  public boolean equals(Object o) {
    boolean result;
    if (o instanceof Service) {
      // The other service's id is dereferenced first, so it must be non-null here.
      result = ((Service) o).id.equals(this.id);
    } else if (o instanceof String) {
      result = ((String) o).equals(id);
    } else {
      result = false;
    }
    return result;
  }
}
