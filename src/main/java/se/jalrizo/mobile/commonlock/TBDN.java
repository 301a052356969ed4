/*
 * Holds a time-limited lock key made of a validity window from fromDateTime (inclusive) to
 * toDateTimeExclusive, the address of the device it applies to, and the raw key bytes. The date
 * checks compare millisecond values against this window. hash answers a lock challenge by
 * digesting the key together with the challenge.
 */
package se.jalrizo.mobile.commonlock;

import java.util.Date;

import se.jalrizo.mobile.lock.util.MD2Digest;

public class TBDN
{
   public static final int KEYS_NOT_VALID = 1;
   public static final int KEYS_AVALIABLE_NOT_VALID_YET = 2;
   public static final int KEYS_VALID = 3;
   
   private Date fromDateTime;
   private Date toDateTimeExclusive;
   private String lockAddress;
   private byte[] lockKeyCode;
   
   public TBDN(Date fromDate, Date toDate, String lockAddress, byte[] lockKeyCode)
   {
      fromDateTime=fromDate;
      toDateTimeExclusive=toDate;
      this.lockAddress = lockAddress;
      this.lockKeyCode = lockKeyCode;
   }
   
   public Date endOfValidPeriod()
   {
      return toDateTimeExclusive;
   }
   
   /**
    * Address for the device for which this TBDN is valid
    */
   public String lockAddress()
   {
    return lockAddress;  
   }
      
   public Date startOfValidPeriod()
   {
      return fromDateTime;
   }
   
   /**
    * The key bytes are fed into MD2 before the challenge bytes, so swapping the order gives a
    * different digest. The result is as long as the digest size.
    */
   public byte[] hash(byte[] challengeCode)
   {
      MD2Digest digest = new MD2Digest();
      byte[] result = new byte[digest.getDigestSize()];
      digest.update(lockKeyCode, 0, lockKeyCode.length);
      digest.update(challengeCode, 0, challengeCode.length);
      digest.doFinal(result, 0); 
      return result;
   }
   
   public boolean isDateWithinValidPeriod(Date date)
   {
      return date.getTime()>=fromDateTime.getTime() &&
         date.getTime()<toDateTimeExclusive.getTime();
   }
   
   /**
    * Only the end of the window is checked, so a date before the start still counts as valid here.
    */
   public boolean isDateValidPeriod(Date date)
   {
      return date.getTime()<toDateTimeExclusive.getTime();
   }
   
   /**
    * For example, with from=1000 ms and to=2000 ms, a date of 500 gives
    * KEYS_AVALIABLE_NOT_VALID_YET, 1500 gives KEYS_VALID, and 2000 gives KEYS_NOT_VALID because
    * the end is exclusive.
    */
   public int isKeyValid(Date date)
   {
      int returnCode = KEYS_NOT_VALID;
      if(date.getTime() < fromDateTime.getTime()) returnCode = KEYS_AVALIABLE_NOT_VALID_YET;
      else if(date.getTime() >= fromDateTime.getTime() &&
            date.getTime() < toDateTimeExclusive.getTime() ) returnCode = KEYS_VALID;
      return returnCode;
   }
   
   public byte[] lockKeyCode()
   {
      return lockKeyCode;
   }   
}
