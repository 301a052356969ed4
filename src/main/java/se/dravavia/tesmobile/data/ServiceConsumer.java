/*
 * Serializable record of a service consumer with contact, key, lock and relative details, shown as
 * a list Item. Identity comes from getKey, which takes the first non-empty value of ssn and
 * alarmCode and otherwise falls back to the full name. equals compares those keys, while compareTo
 * sorts by the lower-cased full name. Lock and relative lists are created on the first add.
 */
package se.dravavia.tesmobile.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import se.dravavia.tesmobile.ui.Item;

public class ServiceConsumer implements Serializable, Item,
    Comparable<ServiceConsumer> {
  private static final long serialVersionUID = -6811767810985251533L;

  public String firstName;
  public String lastName;
  public String address;
  public String zipCode;

  public int id;
  public String personKeyId;
  public String city;
  public String phoneNo;
  public String keyInfo;
  public String alarmCode;
  public String routeDescription;
  public String importantNotes;
  public String doorCode;
  public String batteryStatus;
  public Vector<LockInfo> lockInfos;
  public Vector<RelativeInfo> relatives;
  public String rfid;
  public String ssn;
  public Vector<String> grantedServicesId;
  public boolean deleteProtected = false;
  public boolean delete = false;
  public boolean hasPhoniroLock = false;
  public Date deleteDate = null;
  public boolean mainLock = false;
  public int mainLockValue = -1;
  public boolean hasNotes = false;
  private boolean isLastItemInSection = false;
  public String lockOperation = "";
  public String operationTime = "";
  public int lockType = 0;
  public int showAllServices = -2;

  /**
   * Get full name, first + last name.
   */
  public String getName() {
    String name;
    // Both names must be non-empty; with either one missing the result is an empty string, not a
    // partial name.
    if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
      name = new StringBuffer(firstName).append(' ').append(lastName)
          .toString();
    } else {
      name = "";
    }
    return name;
  }

  /**
   * Example: with an empty ssn and alarmCode "A7" the key is "A7"; with both empty, first name "A"
   * and last name "B" give "A B".
   */
  public String getKey() {
    // Prefer ssn, then alarm code, then full name.
    return (null != ssn && ssn.length() > 0) ? ssn :
        (null != alarmCode && alarmCode.length() > 0) ? alarmCode :
        getName();
  }

  public int getId() {
    return id;
  }

  public String personKeyId() {
    return personKeyId;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ServiceConsumer) {
      // Two consumers with no ssn, no alarm code and an incomplete name both key to the empty
      // string and so compare equal.
      return ((ServiceConsumer) obj).getKey().equals(getKey());
    }

    return false;
  }

  public void addLock(LockInfo lock) {
    if (lockInfos == null) {
      lockInfos = new Vector<LockInfo>();
    }

    lockInfos.add(lock);
  }

  public void addRelative(RelativeInfo info) {
    if (relatives == null) {
      relatives = new Vector<RelativeInfo>();
    }

    relatives.add(info);
  }

  @Override
  public boolean isSectionItem() {
    return false;
  }

  @Override
  public boolean isLastItemInSection() {
    return isLastItemInSection;
  }

  public void setLastItemInSection(boolean lastItem) {
    isLastItemInSection = lastItem;
  }

  @Override
  public int compareTo(ServiceConsumer another) {
    // Consumers without a complete name sort as the empty string, ahead of named ones.
    String lowerCaseName = getName().toLowerCase();
    String anotherLowerCaseName = another.getName().toLowerCase();
    return lowerCaseName.compareTo(anotherLowerCaseName);
  }
}
