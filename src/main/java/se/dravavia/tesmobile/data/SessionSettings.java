/*
 * Holds per-session settings, each seeded from a DEFAULT_ constant, plus the user's departments
 * and the active one. setActiveDepartment recomputes a private bitmask of roles and modules from
 * that department's role and module strings, then stores the whole object through SettingsStorage.
 * isRoleSet, isModuleSet and the is...ModeEnabled queries read that bitmask, so they reflect the
 * department as it was at the last setActiveDepartment call. isPerformer and the other role and
 * module getters read the department's lists live, and checks such as isAlarmMode look only at the
 * applicationMode string.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;
import java.util.Vector;

import se.dravavia.tesmobile.storage.SettingsStorage;

public class SessionSettings implements Serializable {
  private static final long serialVersionUID = 5153094970199753082L;
  public User user;
  /**
   * The DEFAULT_ constants are declared further down; the ones used here are static final
   * compile-time constants, so these forward references compile and take their values. Only
   * autoUpdateApp starts from a literal.
   */
  public String applicationMode = DEFAULT_APPLICATION_MODE;
  public String messageToUser;

  public int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
  public int requestMaxRetryCount = DEFAULT_REQUEST_MAX_RETRY_COUNT;
  public int timeToStoreFinishedVisits = DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
  public boolean callFinishConfirmationEnabled = DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED;
  public boolean autoRestartEnabled = DEFAULT_AUTO_RESTART_ENABLED;
  public int incomingCallTimeout = DEFAULT_INCOMING_CALL_TIMEOUT;
  public int monitorReminderTimeout = DEFAULT_MONITOR_REMINDER_TIMEOUT;
  public int callAssignmentTimeout = DEFAULT_CALL_ASSIGNMENT_TIMEOUT;
  public int NumberOfBeepVoiceAlarm = DEFAULT_BEEP_VOICE_ALARM;
  public int NumberOfBeepTechnicalAlarm = DEFAULT_BEEP_TECHNICAL_ALARM;
  public int keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIMEOUT;
  public boolean lockSupportEnabled = DEFAULT_LOCK_SUPPORT_ENABLED;
  public boolean alarmRejectButtonEnabled = DEFAULT_ALARM_REJECT_BUTTON_ENABLED;
  public String requiredAppVersion = DEFAULT_REQUIERED_APPVERSION;
  public String requiredAppUrl = DEFAULT_REQUIERED_APPURL;
  public boolean lockMessageEnabled = DEFAULT_LOCK_MESSAGE_ENABLED;
  public boolean expectedEndTime = DEFAULT_EXPECTED_END_TIME;
  public boolean showAddressInMap = DEFAULT_SHOW_ADDRESS_MAP;
  public boolean enableConnectionAlert = DEFAULT_ENABLE_CONNECTION_ALERT;
  public int keyLockTimeout = DEFAULT_KEYLOCK_TIMEOUT;
  public boolean pinCodeEnabled = DEFAULT_PIN_CODE_ENABLED;
  public boolean enableLogMail = DEFAULT_ENABLE_MAIL_LOG;
  public boolean changeAlarmSignal = DEFAULT_CHANGE_ALARM_SIGNAL;
  public int visitStartClickMode = DEFAULT_VISIT_START_CLICK;
  public boolean enableAlarmRFID = DEFAULT_ENABLE_ALARM_RFID;
  public int useNotesMode = DEFAULT_USE_NOTES;
  public boolean enableExceptionNotes = DEFAULT_EXCEPTION_NOTES;
  public boolean autoUpdateApp = false;
  public boolean enableSharedVist = DEFAULT_ENABLE_SHARED_VISIT;

  public Vector<Department> departments;
  public int accessRights = DEFAULT_ACCESS_RIGHTS;
  /**
   * Null until setActiveDepartment is called; while it is null every role and module getter
   * returns false.
   */
  private Department mActiveDepartment;
  /**
   * Role bits sit in the low nibble and module bits in the high nibble. Only
   * setRolesAndModulesFlags writes this field, and it starts at zero. Before any department is
   * chosen, every isRoleSet and isModuleSet check with a nonzero flag therefore fails.
   */
  private int mRolesAndModulesFlags;

  public static final String DEFAULT_APPLICATION_MODE = "Alarm";
  public static final int DEFAULT_REQUEST_TIMEOUT = 10;
  public static final int DEFAULT_REQUEST_MAX_RETRY_COUNT = 3;
  public static final int DEFAULT_TIME_TO_STORE_FINISHED_VISITS = 90000;
  public static final boolean DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED = false;
  public static final boolean DEFAULT_AUTO_RESTART_ENABLED = true;
  public static final int DEFAULT_INCOMING_CALL_TIMEOUT = 40;
  public static final int DEFAULT_MONITOR_REMINDER_TIMEOUT = 30;
  public static final int DEFAULT_CALL_ASSIGNMENT_TIMEOUT = 60;
  public static final int DEFAULT_BEEP_VOICE_ALARM = 10;
  public static final int DEFAULT_BEEP_TECHNICAL_ALARM = 1;
  public static final int DEFAULT_KEEP_ALIVE_TIMEOUT = 80;
  public static final boolean DEFAULT_LOCK_SUPPORT_ENABLED = false;
  public static final boolean DEFAULT_ALARM_REJECT_BUTTON_ENABLED = true;
  public static final String DEFAULT_REQUIERED_APPVERSION = "0";
  public static final String DEFAULT_REQUIERED_APPURL = "";
  public static int DEFAULT_DISCONNECT_TIMEOUT = 4800;
  public static final boolean DEFAULT_LOCK_MESSAGE_ENABLED = false;
  public static final boolean DEFAULT_EXPECTED_END_TIME = false;
  public static final boolean DEFAULT_SHOW_ADDRESS_MAP = false;
  public static final boolean DEFAULT_ENABLE_CONNECTION_ALERT = false;
  public static final boolean DEFAULT_PIN_CODE_ENABLED = false;
  public static final int DISABLE_NOTES = 3;
  public static final int ACTIVATE_NOTES = 2;
  public static final int DEFAULT_KEYLOCK_TIMEOUT = 30;
  public static final boolean DEFAULT_ENABLE_MAIL_LOG = false;
  public static final boolean DEFAULT_CHANGE_ALARM_SIGNAL = false;
  public static final int DEFAULT_VISIT_START_CLICK = 1;
  public static final boolean DEFAULT_ENABLE_ALARM_RFID = false;
  public static final int DEFAULT_USE_NOTES = 1;
  public static final int DEFAULT_NOTES = 1;
  public static final boolean DEFAULT_EXCEPTION_NOTES = false;
  public static final boolean DEFAULT_ENABLE_SHARED_VISIT = false;
  public static final int DEFAULT_ACCESS_RIGHTS = 0;

  //
  // Role flags
  //
  public static final int BITMASK_ROLE_MODULE_NONE = 0x00;
  /**
   * Together the four role bits fill the low nibble 0x0f, which isRoleSet masks with in exclusive
   * mode.
   */
  public static final int BITMASK_ROLE_PERFORMER = 0x01;
  public static final int BITMASK_ROLE_ALARM_OP = 0x02;
  public static final int BITMASK_ROLE_LOCK_INSTALLER = 0x04;
  public static final int BITMASK_ROLE_REGISTER_RFID = 0x08;

  //
  // Module flags
  //
  public static final int BITMASK_MODULE_PLANNING = 0x40;
  /**
   * Module bits fill the high nibble 0xf0 used by isModuleSet in exclusive mode. Their values are
   * not in declaration order and run from action registration 0x10 up to lock 0x80.
   */
  public static final int BITMASK_MODULE_LOCK = 0x80;
  public static final int BITMASK_MODULE_ALARM = 0x20;
  public static final int BITMASK_MODULE_ACTION_REGISTRATION = 0x10;

  /**
   * Set the department that is currently selected by the user.
   * And refresh role and module flags respectively.
   */
  public void setActiveDepartment(Department department) {
    mActiveDepartment = department;
    // Flags are recomputed before storing so the persisted object carries bits that match the new
    // department; passing null clears every bit.
    setRolesAndModulesFlags();
    SettingsStorage.get().store(this);
  }

  /**
   * Update role and module flags to correspond with the current state of this settings object.
   */
  private void setRolesAndModulesFlags() {
    // Each bit is explicitly set or cleared, so bits from a previous department never survive the
    // switch.
    if (isPerformer()) {
      mRolesAndModulesFlags |= BITMASK_ROLE_PERFORMER;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_ROLE_PERFORMER;
    }

    if (isAlarmOperator()) {
      mRolesAndModulesFlags |= BITMASK_ROLE_ALARM_OP;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_ROLE_ALARM_OP;
    }

    if (isLockInstaller()) {
      mRolesAndModulesFlags |= BITMASK_ROLE_LOCK_INSTALLER;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_ROLE_LOCK_INSTALLER;
    }

    if (isRfidInstaller()) {
      mRolesAndModulesFlags |= BITMASK_ROLE_REGISTER_RFID;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_ROLE_REGISTER_RFID;
    }

    if (isActionRegModuleActive()) {
      mRolesAndModulesFlags |= BITMASK_MODULE_ACTION_REGISTRATION;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_MODULE_ACTION_REGISTRATION;
    }

    if (isAlarmModuleActive()) {
      mRolesAndModulesFlags |= BITMASK_MODULE_ALARM;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_MODULE_ALARM;
    }

    if (isPlanModuleActive()) {
      mRolesAndModulesFlags |= BITMASK_MODULE_PLANNING;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_MODULE_PLANNING;
    }

    if (isLockModuleActive()) {
      mRolesAndModulesFlags |= BITMASK_MODULE_LOCK;
    } else {
      mRolesAndModulesFlags &= ~BITMASK_MODULE_LOCK;
    }
  }

  public boolean isAlarmOperator() {
    // The null check protects isRoleActive, which dereferences the department without checking it.
    if (mActiveDepartment != null) {
      return isRoleActive("AlarmOp");
    }
    return false;
  }

  public boolean isPerformer() {
    if (mActiveDepartment != null) {
      return isRoleActive("Performer");
    }
    return false;
  }

  public boolean isLockInstaller() {
    if (mActiveDepartment != null) {
      return isRoleActive("LockInstall");
    }
    return false;
  }

  public boolean isRfidInstaller() {
    if (mActiveDepartment != null) {
      return isRoleActive("RegisterRfid");
    }
    return false;
  }

  public boolean isLockModuleActive() {
    if (mActiveDepartment != null) {
      return isModuleActive("Lock");
    }
    return false;
  }

  public boolean isPlanModuleActive() {
    if (mActiveDepartment != null) {
      return isModuleActive("Planning");
    }
    return false;
  }

  public boolean isAlarmModuleActive() {
    if (mActiveDepartment != null) {
      return isModuleActive("Alarm");
    }
    return false;
  }

  public boolean isActionRegModuleActive() {
    if (mActiveDepartment != null) {
      return isModuleActive("ActionReg");
    }
    return false;
  }

  public boolean showAlarmReason() {
    return true; // Always true
  }

  public boolean showAlarmAction() {
    return true; // Always true
  }

  public boolean isAlarmMode() {
    // Substring match: any mode string containing "Alarm" counts, including the default "Alarm".
    return applicationMode.indexOf("Alarm") != -1;
  }

  public boolean isActionMode() {
    // Also a substring match, so a mode string containing both words satisfies both isAlarmMode
    // and isActionMode.
    return applicationMode.indexOf("Action") != -1;
  }

  public boolean isLockAdminMode() {
    // Exact match, so "LockAdmin" satisfies this check but not isLockMode, which needs exactly
    // "Lock".
    return applicationMode.equals("LockAdmin");
  }

  public boolean isLockMode() {
    return applicationMode.equals("Lock");
  }

  /**
   * @return true if the flag role is active for the active department, otherwise false
   */
  private boolean isRoleActive(String role) {
    boolean roleIsActive = false;
    // A null or empty role list means no roles; otherwise the name must equal a list entry
    // exactly.
    if (mActiveDepartment.mRoles != null && !mActiveDepartment.mRoles.isEmpty()) {
      roleIsActive = mActiveDepartment.mRoles.contains(role);
    }
    return roleIsActive;
  }

  /**
   * @return true if the flag module is active for the active department, otherwise false
   */
  private boolean isModuleActive(String module) {
    boolean moduleIsActive = false;
    // Same rule as isRoleActive, applied to the department's module names.
    if (mActiveDepartment.mModules != null && !mActiveDepartment.mModules.isEmpty()) {
      moduleIsActive = mActiveDepartment.mModules.contains(module);
    }
    return moduleIsActive;
  }

  public Department getActiveDepartment() {
    return mActiveDepartment;
  }

  /**
   * Non-exclusive mode needs every bit of flag to be set; exclusive mode needs the whole role
   * nibble to equal flag. Example: with performer and alarm operator set (0x03), isRoleSet(0x01,
   * false) is true because 0x03 & 0x01 is 0x01. isRoleSet(0x01, true) is false because 0x03
   * differs from 0x01.
   */
  public boolean isRoleSet(int flag, boolean exclusive) {
    boolean result = true;

    if (exclusive) {
      // Only role bits are compared, so module bits never affect an exclusive role check, and a
      // module flag passed here can never match.
      if ((mRolesAndModulesFlags & 0x0f) != flag) {
        result = false;
      }
    } else if ((mRolesAndModulesFlags & flag) != flag) {
      result = false;
    }

    return result;
  }

  /**
   * Mirror of isRoleSet over the module nibble; for example, with lock and planning set (0xc0),
   * isModuleSet(0x80, false) is true and isModuleSet(0x80, true) is false.
   */
  public boolean isModuleSet(int flag, boolean exclusive) {
    boolean result = true;

    if (exclusive) {
      if ((mRolesAndModulesFlags & 0xf0) != flag) {
        result = false;
      }
    } else if ((mRolesAndModulesFlags & flag) != flag) {
      result = false;
    }

    return result;
  }

  /**
   * Needs both the alarm-operator role and the alarm module; either one alone is not enough.
   */
  public boolean isAlarmModeEnabled() {
    boolean result = false;
    if (isRoleSet(BITMASK_ROLE_ALARM_OP, false) && isModuleSet(BITMASK_MODULE_ALARM, false)) {
      result = true;
    }
    return result;
  }

  public boolean isOnlyAlarmModeEnabled() {
    // True only when alarm mode is on and none of the three performer-based modes is. For example,
    // an alarm operator without the performer role qualifies even if the department also has the
    // lock module.
    return isAlarmModeEnabled() && !isLockModeEnabled() && !isPlanModeEnabled() && !isRegModeEnabled();
  }

  /**
   * The lock, planning and registration modes all require the performer role and differ only in
   * the module bit they need.
   */
  public boolean isLockModeEnabled() {
    boolean result = false;
    if (isRoleSet(BITMASK_ROLE_PERFORMER, false) && isModuleSet(BITMASK_MODULE_LOCK, false)) {
      result = true;
    }
    return result;
  }

  public boolean isPlanModeEnabled() {
    boolean result = false;
    if (isRoleSet(BITMASK_ROLE_PERFORMER, false) && isModuleSet(BITMASK_MODULE_PLANNING, false)) {
      result = true;
    }
    return result;
  }

  public boolean isRegModeEnabled() {
    boolean result = false;
    if (isRoleSet(BITMASK_ROLE_PERFORMER, false) && isModuleSet(BITMASK_MODULE_ACTION_REGISTRATION, false)) {
      result = true;
    }
    return result;
  }
}
