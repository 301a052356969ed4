package se.dravavia.tesmobile.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.log.EventLog;

/**
 * Loads the version name of the current installation
 */
public class VersionLoader {
	private Context mContext;
	public final static int VERSION_OLDER = -1;
	public final static int VERSION_EQUAL = 0;
	public final static int VERSION_NEWER = 1;

	/** in case of any error in the comparison functions */
	public final static int VERSION_ERROR = 2;

	
	public VersionLoader(Context c) {
		mContext = c;
	}
	
	public CharSequence getVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			return mContext.getString(R.string.unknown_version);
		}
	}

	/**
	 * Returns 0 if the package lookup fails, and compareVersions then compares against revision 0.
	 */
	public int getVersionCode() {		
		int versioncode = 0;
		try {
			versioncode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			EventLog.add("exception: " + e);
		}
		return versioncode;
	}

	/**
	 * get versionName + _rev + versionCode
	 */
	public String getVersionNameAndCode() {
		// Example: name "1.2.3" and code 45 give "1.2.3_rev45".
		return getVersionName().toString() + "_rev" + getVersionCode();
	}

	/**
	 * assume the revision is at the end
	 * @param s could be null
	 * @return the given string if it doesn't contain the revision, 
	 *  else the substring before the revision
	 */
	public String stripRevision(String s) {
		if (s != null) {
			String revId = "_rev";
			int i = s.indexOf(revId);
			// Requires i > 0, so a string that starts with "_rev" is returned unchanged.
			if (i > 0)  {
				s = s.substring(0, i);
			}
		}
		return s;
	}

	/**
	 * get the revision which is the substring after the first "_rev"
	 * @param s could be null
	 * @return the revision part from the given string,
	 * 0 if the string doesn't contain the "_rev" substring
	 * or -1 if the revision is not a number
	 */
	public int getRevision(String s) {
		int revision = 0;
		
		if (s != null) {
			String revId = "_rev";
			int i = s.indexOf(revId);
			if (i > 0)  {
				// "1.2_rev7" gives 7. "1.2_revx" and "1.2_rev" (empty text) both give -1.
				final String rev = s.substring(i + revId.length());
				try {
					revision = Integer.parseInt(rev);
				} catch (NumberFormatException e) {
					EventLog.add("exception: " + e);
					revision = -1;
				}
			}
		}		
		return revision;
	}

	/**
	 * 
	 * @param shPrefsVersionRecKey
	 *            key in the shared preferences file which contains the
	 *            recommended version
	 * @return the recommended version for the passed in key
	 */
	public String getRecommendedVersion(String shPrefsVersionRecKey) {
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				"logginfile", Context.MODE_PRIVATE);
		String recommendedVersion = sharedPref
				.getString(shPrefsVersionRecKey, "");
		return recommendedVersion;
	}

	/**
	 * 
	 * @return true if the version is older than the one in shared preferences
	 *         which indicates that an upgrade is recommended; false if the
	 *         versions are equal, or if there is no recommended version
	 */
	public boolean isUpgradeRecommended(String mCurrVer,
			String shPrefsVersionRecKey) {
		boolean isUpgradeRecommended = false;
		// A missing key gives "", which makes compareVersions return VERSION_ERROR, so no upgrade
		// is recommended.
		String recommendedVer = getRecommendedVersion(shPrefsVersionRecKey);
		String recommendedVersionNumber = getVersionNumber(recommendedVer);
		if (isVersionValid(mCurrVer)
				&& VERSION_NEWER == compareVersions(mCurrVer,
						recommendedVersionNumber)) {
			isUpgradeRecommended = true;
		}
		return isUpgradeRecommended;
	}

	/**
	 * Get the version number from its string representation
	 * 
	 * @return get substring between NEC and the first underscore after that
	 */
	public String getVersionNumber(String version) {
		String necVersion = "";

		// Example: "xNEC1.2.3_b" gives "1.2.3". An underscore must follow NEC, or substring
		// throws.
		if (!TextUtils.isEmpty(version)) {
			String match = "NEC";
			int startInd = version.indexOf(match); 
			int endInd = version.indexOf("_", startInd);
			int startVal = startInd + match.length();
			necVersion = version.substring(startVal, endInd);
		}
		return necVersion;
	}

	/**
	 * @param version
	 * @return true if the version string contains only digits, dots and the
	 *         revision marker
	 */
	public boolean isVersionWithRevValid(String version) {
		boolean isValid = true;
	
		// -1 marks a non-numeric revision. 0 (no revision) is still accepted.
		if (getRevision(version) == -1) {
			isValid = false;
		}
		version = stripRevision(version);
		if (version == null) {
			isValid = false;
		} else if (!containsOnlyDigitsAndDots(version)) {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * 
	 * @param version
	 * @return true if the version contains only digits and dots
	 */
	public boolean isVersionValid(String version) {
		return containsOnlyDigitsAndDots(version);
	}
	
	/**
	 * Check if the version string is composed only from digits and dots
	 * @param version
	 * @return true - if may be valid
	 * 		   false - if it is certainly not valid
	 */
	private boolean containsOnlyDigitsAndDots(String version) {
		boolean containsOnlyDigitsAndDots = false;
		if (!TextUtils.isEmpty(version) &&
				version.matches("[0-9]+(\\.[0-9]+)*")) {
			containsOnlyDigitsAndDots = true;
		}
		return containsOnlyDigitsAndDots;
	}
	
	/**
	 * 
	 * @return {@link VersionLoader#VERSION_OLDER} if the new version is older
	 *         than the current one
	 *         <br>
	 *         {@link VersionLoader#VERSION_EQUAL} if the versions are equal
	 *         <br>
	 *         {@link VersionLoader#VERSION_NEWER} if there is a newer version
	 */
	public int compareVersionWithManifest(String newVer) {
		String currVer = getVersionName().toString();
		return compareVersions(currVer, newVer);
	}

	/**
	 * 
	 * @param currVer
	 * @param newVer
	 * @return {@link VersionLoader#VERSION_ERROR} if some of the
	 *         versions does not comply to the structure X.Y.Y...
	 *         </br> {@link VersionLoader#VERSION_OLDER} if the new version is
	 *         older than the current one </br>
	 *         {@link VersionLoader#VERSION_EQUAL} if the versions
	 *         are equal </br> {@link VersionLoader#VERSION_NEWER} if there is a
	 *         newer version which indicates that an upgrade is needed </br>
	 */
	public int compareVersions(String currVer, String newVer) {
		int result = VERSION_EQUAL;
		int newRev = 0;

		if (!isVersionWithRevValid(currVer) || !isVersionWithRevValid(newVer)) {
			result = VERSION_ERROR;
		}
		if (result != VERSION_ERROR) {
			// Only the new version's revision is used. The current side is compared against the
			// installed version code below.
			newRev = getRevision(newVer);
			newVer = stripRevision(newVer);
	
			String[] vals1 = currVer.split("\\.");
			String[] vals2 = newVer.split("\\.");
			int i = 0;
			// set index to first non equal ordinal or length of shortest version string
			
			for (i = 0; i < vals1.length && i < vals2.length && vals1[i]
					.equals(vals2[i]); i++)
				;
			if (i < vals1.length && i < vals2.length) {
				try {
					Integer v1num = Integer.valueOf(vals1[i]);
					Integer v2num = Integer.valueOf(vals2[i]);
					int diff = v2num.compareTo(v1num);
					// signum maps the comparison onto VERSION_OLDER, EQUAL or NEWER.
					result = Integer.signum(diff);
				} catch (NumberFormatException e) {
					EventLog.add("exception: " + e);
				}
			} else {
				// if all vals are the same up to shortest string length, then
				// the shorter one is "lower"
				result = Integer.signum(vals2.length - vals1.length);
			}
		}
		// if the version numbers are equal, compare the new revision with the installed version code
		if (result == VERSION_EQUAL) {
			// Example: "1.2_rev50" against installed code 45 gives NEWER. A new version without
			// "_rev" gives revision 0, which is OLDER whenever the code is above 0.
			int currRev = getVersionCode();
			result = Integer.signum(newRev - currRev);
		}				
		return result;
	}

	/**
	 * APK file name is "CareApp_[VERSION].apk"
	 */
	public String getApkName(String newVer) {		
		// The version is inserted as given, including any "_rev" suffix.
		return "CareApp_" + newVer + ".apk"; 		
	}

}
