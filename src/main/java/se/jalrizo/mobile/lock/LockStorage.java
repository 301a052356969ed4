/*
 * Abstracts lock storage: finding addresses needing a version update, adding lock info, person-key
 * lookup by address, and listing recommended versions.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;

import se.dravavia.tesmobile.storage.PersonInfoStorage;

public interface LockStorage {
	Enumeration getLockAddressesThatNeedUpdateByVersion(String hwIdAce);
    void addLockInfo(Lock lock, PersonInfoStorage lockStorage);
    String personKeyByBtAddress(String address);

	Enumeration getNewRecommendedVersions();
}
