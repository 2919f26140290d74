/*
 * Builds a device identifier by trying several sources in a fixed order, and a three-letter prefix
 * on the result marks its source. The telephony device ID comes first, then the serial property
 * read by reflection, then the subscriber ID, then the secure Android ID. When none qualifies the
 * result is null.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceIdProvider {

	private String readSerialNumber() {
    	Class systemPropertiesClass=null;

    	String result = null;
		try {
			systemPropertiesClass = Class.forName("android.os.SystemProperties");

			Method get = systemPropertiesClass.getMethod("get", String.class);
	        // The receiver argument is ignored for this static method, and any failure, including
	        // a missing class, leaves result null.
	        result = (String)get.invoke(systemPropertiesClass, "ro.serialno");
		}
		catch(Throwable e){}

        if( result==null )
        try {
            // The two-argument get supplies "Unknown" as its default instead of returning null.
            Method getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            String propertyName = new String("ro.serialno");
            String serial = new String("Unknown");
            Object args[] = new Object[2];
            args[0] = propertyName;
            args[1] = serial;
            result = (String)getMethod.invoke(systemPropertiesClass, args);
        }
        catch(Throwable e){
        }

        return result;
	}

	/**
	 * Returns true only for strings of at least 8 characters that are not one repeated character,
	 * so "00000000" fails while "0000000A" passes.
	 */
	private boolean hasVariedChars(String did) {
		int len = did.length();
		//проверим на содержание цивилизованных данных
		if( len>=8 ){
			int last=len-1;
			char first = did.charAt(0);
			for(int i=0; i<=last; ++i){
				if( did.charAt(i)!=first ){
					return true;
				}
			}
		}
		return false;
	}

	//допустимые DID и SNM: 8+ символов с различными данными

	public String getDeviceId(Context context) {
		String did=null, sid=null, id=null;
		try{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE );
			did = telephonyManager.getDeviceId();
			sid = telephonyManager.getSubscriberId();
		}
		catch(Throwable e){}

		if( did!=null && hasVariedChars(did) ){
			id = "DID" + did;
		}
		else
		{
			String snm = readSerialNumber();
			if( snm!=null && hasVariedChars(snm) ){
				id = "SNM" + snm;
			}
			else
			{
				// The subscriber ID only needs to be non-empty, unlike the two earlier sources.
				if( sid!=null && sid.length()!=0 ){
					id = "SID" + sid;
				}
				else
				{
					String androidIdParam = null;
					try {
						androidIdParam = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					catch(Throwable e) {}

					// The Android ID is accepted when it is non-empty and differs from one
					// specific excluded value.
					if( androidIdParam!=null && androidIdParam.length()>0 && !"9774d56d682e549c".equals(androidIdParam) )
						id = "AID" + androidIdParam;
				}
			}
		}

		return id;
	}
}
