package se.dravavia.tesmobile.dm80;

/**
 * Request carrying the RSA-encrypted authentication type.
 */
public class AuthRequiredRequest extends Request {

	String rsaCipher = "";
	public AuthRequiredRequest(String encryptRSAcipher) {
		this.rsaCipher = encryptRSAcipher;
		// Because it must be unique, the queue keeps only the newest request of this class for
		// each client index.
		mPriority = PRIO_AUTH_REQ;
		// Should be unique so an older queued copy is replaced.
		mShouldBeUniqueInQueue = true;
	}

	@Override
	public String getData() {
		StringBuffer sb = new StringBuffer();
		sb.append("<AuthRequiredRequest><AuthType>");
		sb.append(rsaCipher);
		sb.append("</AuthType>");
		sb.append("</AuthRequiredRequest>");
		return sb.toString();
	}
	
	public String getName(){
		return "AuthRequiredRequest";
	}

	public String getRsaCipher() {
		return rsaCipher;
	}
}
