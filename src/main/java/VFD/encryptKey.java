/*
 * Loads a native library through JNA from a folder under the working directory. On Windows it
 * picks the 64-bit or 32-bit build. On other systems it picks by os.arch, amd64 or i386. The
 * library's two functions are exposed through the Loadlib interface.
 */
package VFD;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

public class encryptKey {
	public Loadlib dl;
	public encryptKey(){
		if (Platform.isWindows()){
			if (Platform.is64Bit()) {
				dl =(Loadlib)Native.loadLibrary(System.getProperty("user.dir")+
		                "\\jpos\\SupportJars\\AMD64\\LabauEncryptKey_win.dll",encryptKey.Loadlib.class);
			} else {
				dl =(Loadlib)Native.loadLibrary(System.getProperty("user.dir")+
		                "\\jpos\\SupportJars\\x86\\LabauEncryptKey_win.dll",encryptKey.Loadlib.class);
			}
		} else {
			// Any os.arch other than amd64 or i386 leaves dl null.
			if (System.getProperty("os.arch").equals("amd64")) {
				dl =(Loadlib)Native.loadLibrary(System.getProperty("user.dir")+
		                "/jpos/SupportJars/AMD64/LabauEncryptKey_win.dll",encryptKey.Loadlib.class);
			} else 	if (System.getProperty("os.arch").equals("i386")) {
				dl =(Loadlib)Native.loadLibrary(System.getProperty("user.dir")+
		                "/jpos/SupportJars/x86/LabauEncryptKey_win.dll",encryptKey.Loadlib.class);
			}
		}
	}
	
	/**
	 * JNA binds these methods by name, so the names and signatures must match the library's
	 * exported functions.
	 */
	public interface Loadlib extends Library {
		void Labau_Set_EncryptParament(byte[] InputParaments);
		byte Labau_Get_SerialKey(int ParamsLen);
	}

}
