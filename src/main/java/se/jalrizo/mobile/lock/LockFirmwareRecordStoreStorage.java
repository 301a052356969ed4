/*
 * Keeps lock firmware images and per-lock signatures as files in two app-private directories
 * obtained from Context.getDir. Firmware files are named "<version>.dat", or
 * "<version>#<checksum>.dat" after storeChecksum, and versionOf reduces either form to the version
 * so lookups match both. Signature files written by storeSignature are named "<version>_<address
 * without colons>.sig". Most methods log failures to EventLog and return null or false, while
 * storeSignature throws StorageException. Output streams are handed to the caller, who must close
 * them.
 */
package se.jalrizo.mobile.lock;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.log.EventLog;

public class LockFirmwareRecordStoreStorage implements LockFirmwareStorage, LockFirmwareSignatureStorage{   
 public static String TAG = "LockFirmwareRecordStoreStorage: ";
public static String FIRWMWAREFILEEXTENSION = "dat";
public static String FIRWMWARESIGNATUREFILEEXTENSION = "sig";
public static String FIRWMWAREFILEFOLDER = "LockFirmwares";
public static String FIRWMWAREFILESIGNATUREFOLDER = "LockFirmwareSignatures";

 public LockFirmwareRecordStoreStorage(){
	 
 }

 /**
  * Rejects any name whose canonical path does not start with the folder's canonical path plus a
  * separator. For example, "../x.dat" resolves outside the folder and throws IOException. Adding
  * the separator stops a sibling folder whose name merely begins with the same text from passing
  * the check.
  */
 private static File fileInFolder(File folder, String name) throws IOException {
  File file = new File(folder, name);
  String base = folder.getCanonicalPath() + File.separator;
  if (!file.getCanonicalPath().startsWith(base)) {
   throw new IOException(TAG + "File outside of folder: " + name);
  }
  return file;
 }

 /**
  * Cuts at the last '#', or else at the last ".dat". "7.10.1#1234.dat" and "7.10.1.dat" both give
  * "7.10.1", and a name with neither marker is returned whole.
  */
 private static String versionOf(String fileName) {
  int pos = fileName.lastIndexOf("#");
  if (pos < 0) pos = fileName.lastIndexOf("." + FIRWMWAREFILEEXTENSION);
  return pos < 0 ? fileName : fileName.substring(0, pos);
 }

 @Override
 public OutputStream getLockFirmwareSignatureOutputStream(String name) {
  try{
   Context context = ApplicationState.getContext();
   File path = context.getDir(FIRWMWAREFILESIGNATUREFOLDER, Context.MODE_PRIVATE);
   File firmwareSignatureFile = fileInFolder(path, name+"."+ FIRWMWARESIGNATUREFILEEXTENSION);
   // Opening with append=false truncates any earlier signature file of the same name. The buffered
   // stream must be flushed or closed by the caller before the bytes reach the file.
   FileOutputStream fos= new FileOutputStream(firmwareSignatureFile, false);
   BufferedOutputStream bos = new BufferedOutputStream(fos);
   return bos;
  }catch(Exception e){
   EventLog.add(TAG +" getLockFirmwareSignatureOutputStream: Exception: "+e.getStackTrace());
   return null;
  }
 }
 @Override
 public void storeSignature(String address, FirmwareVersion version,
   byte[] signature) throws StorageException {
  try{
   Context context = ApplicationState.getContext();
   File path = context.getDir(FIRWMWAREFILESIGNATUREFOLDER, Context.MODE_PRIVATE);
   
   // Colons are removed so "AA:BB" becomes "AABB". getSignature strips them the same way, which
   // lets both methods build the same file name.
   address = address.replace(":", "");
   File firmwareSignatureFile = fileInFolder(path, version.toString()+"_"+address+"."+ FIRWMWARESIGNATUREFILEEXTENSION);
   FileOutputStream bs= new FileOutputStream(firmwareSignatureFile, false);
   bs.write(signature);
   bs.close();
  } catch(Exception e){
   EventLog.add(TAG +" storeSignature: Exception: "+e.getStackTrace());
   // Any failure, including a name rejected by fileInFolder, is reported only as a
   // StorageException after logging.
   throw new StorageException();
  }

 }

 @Override
 public byte[] getSignature(String address, FirmwareVersion version)
   throws StorageException {
  try{

   address = address.replace(":", "");
   
   File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, Context.MODE_PRIVATE);
   EventLog.add(TAG +" getSignature: address: "+ address);
   EventLog.add(TAG +" getSignature: version: "+ version.toString());
   File firmwareSignatureFile = fileInFolder(path, version.toString()+"_"+address+"."+ FIRWMWARESIGNATUREFILEEXTENSION);
   EventLog.add(TAG +" getSignature: firmwareSignatureFile: "+ firmwareSignatureFile.toString());
   
   InputStream is = new FileInputStream(firmwareSignatureFile);
   // Get the size of the file
   long length = firmwareSignatureFile.length();
   // The buffer is sized from File.length, so the whole signature is read into memory.
   byte[] bytes = new byte[(int)length];
   // Read in the bytes
   int offset = 0;
   int numRead = 0;
   // read may return fewer bytes than asked, so the loop repeats until the buffer is full or read
   // returns -1 at end of stream.
   while (offset < bytes.length
           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
       offset += numRead;
   }
   // Ensure all the bytes have been read in
   if (offset < bytes.length) {
       throw new IOException(TAG +" getSignature: IOException: "+firmwareSignatureFile.getName());
   }
   is.close();
   return bytes;
  } catch(Exception e){
   EventLog.add(TAG +" getSignature: Exception: "+e.getStackTrace());
   // Any error, including a short read or a missing file, gives null instead of an exception.
   return null;
  }
 }

 @Override
 public boolean checkIfFirmwareSignatureFileExist(String name, FirmwareVersion version)
 {
  try{
   File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, Context.MODE_PRIVATE);
   // name is used exactly as given, without stripping colons or the fileInFolder check. It matches
   // a file from storeSignature only when passed without colons.
   File firmwareSignatureFile = new  File(path, version.toString()+"_"+name+"."+ FIRWMWARESIGNATUREFILEEXTENSION);
   return firmwareSignatureFile.exists();
  }catch(Exception e){
   EventLog.add(TAG +"checkIfFirmwareSignatureFileExist: "+e.getStackTrace());
   return false;
  }
 }
 
 @Override
 public boolean checkIfFirmwareFileExist(FirmwareVersion version)
 {
  try{
	   File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, Context.MODE_PRIVATE);
	   // Only the plain "<version>.dat" name is looked for. A file renamed by storeChecksum to
	   // "<version>#<n>.dat" is not found here, while checkIfFirmwareFileExist2 matches both
	   // forms.
	   File firmwareFile = new  File(path, version+"."+ FIRWMWAREFILEEXTENSION);
	   return firmwareFile.exists();
  } catch(Exception e){
   EventLog.add(TAG +" checkIfFirmwareFileExist: Exception: "+e.getStackTrace());
   return false;
  }
 }
 @Override
 public OutputStream getLockFirmwareOutputStream(String name) {
  try{
   File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, Context.MODE_PRIVATE);
   File firmwareFile = fileInFolder(path, name+"."+FIRWMWAREFILEEXTENSION);
   // As with the signature stream, the existing file is truncated and the caller owns and must
   // close the stream.
   FileOutputStream fos= new FileOutputStream(firmwareFile, false);
   BufferedOutputStream bos = new BufferedOutputStream(fos);
   return bos;
  }catch(Exception e){
   EventLog.add(TAG +" getLockFirmwareOutputStream: Exception: "+e.getStackTrace());
   return null;
  }


 }
 /**
  * Returns the first file in listFiles order whose versionOf matches. That order is unspecified,
  * so if two files share a version, which one is returned is not fixed. Returns null when none
  * match.
  */
 public File getFirmwareFileName(String version)
 {
	 File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
	 for (int i = 0; i < storedVersions.length; i++) 
	 {
		 EventLog.add("getFirmwareFileName: FILE: "+storedVersions[i].getName().replace(".dat",""));
		 EventLog.add("getFirmwareFileName: FILE version: "+version.toString());
		 String sv = storedVersions[i].getName();
		 if(versionOf(sv).equals(version.toString()))
		 {
			 return storedVersions[i];
		 }		 
	 }	
	 return null;
 }
 
 public String getFirmwareFileNameAsString(FirmwareVersion version)
 {
	 File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
	 for (int i = 0; i < storedVersions.length; i++) 
	 {
		 EventLog.add("getFirmwareFileNameAsString: FILE: "+storedVersions[i].getName().replace(".dat",""));
		 EventLog.add("getFirmwareFileNameAsString: FILE version: "+version.toString());
		 String sv = storedVersions[i].getName();
		 if(versionOf(sv).equals(version.toString()))
		 {
			 // The returned name keeps any "#checksum" part and the ".dat" extension.
			 return storedVersions[i].getName();
		 }		 
	 }	
	 return null;
 }
 
 @Override
 public InputStream getLockFirmwareInputStream(String version) throws StorageException {
  try{
   EventLog.add(TAG +"getLockFirmwareInputStream: "+version);
   File firmwareFile = getFirmwareFileName(version);
   // When no file matches, firmwareFile is null and this line throws. The catch turns that into a
   // null return.
   EventLog.add(TAG +"getLockFirmwareInputStream: firmwareFile:"+firmwareFile.toString());
   return new FileInputStream(firmwareFile);
  }
  catch(Exception e){
   EventLog.add(TAG +"getLockFirmwareInputStream: Exception:"+e.getStackTrace());
   return null;
  }
 }
 
 public boolean containsFirmware(FirmwareVersion version) {
	return false;
 }

 @Override
 public File[] getStoredFileNames(String searchFolder){
   Context context = ApplicationState.getContext();
   File fileFolder = context.getDir(searchFolder, Context.MODE_PRIVATE);
   File[] fileList = fileFolder.listFiles();
   return fileList;
 }
 
 public boolean searchList(ArrayList<String> list, String searchString)
 {
	 int searchListLength = list.size();
	 for (int i = 0; i < searchListLength; i++) {
		// This is a substring test, not equality, so "7.10" counts as found in a list holding
		// "7.10.1".
		if(list.get(i).contains(searchString)) 		
			return true;			
	}
	 return false;
 }
  
 /**
  * Returns true on the first file whose versionOf equals the version. It returns false when none
  * match or the folder listing is null.
  */
 public boolean checkIfFirmwareFileExist2(FirmwareVersion versionString)
 {
  boolean found = false;
  File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
  if(storedVersions != null)
  {
	  for (int i = 0; i < storedVersions.length; i++) 
	  {
			String sv = storedVersions[i].getName();
			if(versionOf(sv).equals(versionString.toString()))
			{
				return true;
			}		 
		}	

	  return found;
	  
  }else{
	  return found;
  }
 }
 
 public void deleteUnneededFirmware(ArrayList<String> firmwareNeededList)
 {
  File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
  if (storedVersions != null) 
  {
   for (int i = 0; i < storedVersions.length; i++) 
   {
		String sv = storedVersions[i].getName();
		// With the needed list ["7.10.1"], "7.10.1#1234.dat" is kept and "7.9.0.dat" is deleted.
		// "7.10.dat" is also kept, because the match is by substring.
		if (!searchList(firmwareNeededList, versionOf(sv))) 
		{
     EventLog.add("File: Delete"+storedVersions[i]+" ");
     storedVersions[i].delete();
    }
   }
  }
 }
 
 public void deleteUnneededSignatures(ArrayList<String> firmwareSignatureNeededList)
 {
  File[] storedVersions = getStoredFileNames(FIRWMWAREFILESIGNATUREFOLDER);
  if (storedVersions != null) 
  {
   for (int i = 0; i < storedVersions.length; i++) 
   {
    // The key is the file name without ".sig", that is "<version>_<address>", so needed entries
    // must contain that form for the file to survive.
    if(!searchList(firmwareSignatureNeededList, storedVersions[i].getName().replace("."+ FIRWMWARESIGNATUREFILEEXTENSION,"")))
    {
     EventLog.add("File: Delete"+storedVersions[i]+" ");
     storedVersions[i].delete();
    }
   }
  }
 }
 
 /**
  * Method for deleting signature files.
  */
	public void deleteSignatureFiles()
	{
 		File[] storedSignatures = getStoredFileNames(FIRWMWAREFILESIGNATUREFOLDER);
 		try
 		{
  			// A null listing makes this loop throw, and the catch only logs it.
  			for (File file : storedSignatures) 
			{
   				file.delete();
  			}
 		}
 		catch(Exception e){EventLog.add("Could not delete FILES");}

	}
 
 /**
  * Method for deleting firmware files.
  */
	public void deleteFirmwareFiles()
	{
 		File[] storedFirmware = getStoredFileNames(FIRWMWAREFILEFOLDER);
 		try
 		{
  			for (File file : storedFirmware) 
			{
   				file.delete();
  			}
 		}
 		catch(Exception e){EventLog.add("Could not delete FILES");}
	}

 /*
  * TODO: Not yet implemented
  */
 @Override
 public boolean containsSignature(String address, FirmwareVersion version) {
	return false;
 }
 
 
@Override
public InputStream getLockFirmwareSignatureInputStream(String version) throws StorageException {
 try{
       // Reads from the external storage root rather than the private folder used by the other
       // signature methods. The file is named "<version>.sig" with no address part.
       final File root = Environment.getExternalStorageDirectory();
       String path = root.getPath()+"/"+ FIRWMWAREFILESIGNATUREFOLDER +"/";
       final File firmwareFile = new  File(path, version.toString()+"."+ FIRWMWARESIGNATUREFILEEXTENSION);
       final InputStream is = new FileInputStream(firmwareFile);
       // Get the size of the file
       final long length = firmwareFile.length();
       byte[] bytes = new byte[(int)length];
       // Read in the bytes
       int offset = 0;
       int numRead = 0;
       while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
           offset += numRead;
       }
       // Ensure all the bytes have been read in
       if (offset < bytes.length) {
           throw new IOException("Could not completely read file "+firmwareFile.getName());
       }

       is.close();
       // The whole file is loaded and the stream closed first, so the returned stream holds no
       // open file.
       return new ByteArrayInputStream(bytes);
    }catch(Exception e){
    EventLog.add(""+e.getStackTrace());
    return null;
    }
}

@Override
public int getChecksum(String version){
 File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
 for (int i = 0; i < storedVersions.length; i++) 
 {
	 EventLog.add("getChecksum: FILE: "+storedVersions[i].getName().replace(".dat",""));
	 
	 String sv = storedVersions[i].getName();
	 // pos is the index just after the last '#', or 0 when there is none, so only names that carry
	 // a checksum qualify.
	 int pos = sv.lastIndexOf("#") + 1;
	 
	 
	 if(pos > 0 && versionOf(sv).equals(version.toString()))
	 {
		 // For "7.10.1#1234.dat" and version "7.10.1", this takes "1234.dat", drops ".dat" and
		 // parses 1234. Non-numeric text throws NumberFormatException to the caller.
		 return Integer.parseInt(sv.substring(pos, sv.length()).replace("."+ FIRWMWAREFILEEXTENSION,""));
	 }		 
 }	
 // -1 means no stored file for this version carries a checksum.
 return -1; 
}

/*
 * Method for storing the checksum together with an EXISTING firmwarefile 
 * such that "7.10.1.dat" -> "7.10.1#1234.dat"
 * Does not compute it's own checksum of the firmware file.
 */
@Override
public void storeChecksum(String version, int checksum) 
{
	File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, Context.MODE_PRIVATE);  
	File firmwareFile = new  File(path, version.toString()+"."+ FIRWMWAREFILEEXTENSION);
	
	// If only a renamed file or no file exists, nothing happens.
	if(firmwareFile.exists())
	{
		File firmwareFileWithChecksum = new  File(path, version.toString()+"#"+checksum+"."+ FIRWMWAREFILEEXTENSION);
		firmwareFile.renameTo(firmwareFileWithChecksum);
	}
}
}
