/*
 * Listener registration contract for a DTCP key store; Impl.getInstance builds a new
 * implementation on each call.
 */
package jp.co.gartalin.fsdlna;

import com.huawei.android.server.HwKeyStoreManagerImpl;

public interface DTCPKeyStoreManager {
	
	void addEventListener();
	
	void removeEventListener();
	
	final public static class Impl {
		public static DTCPKeyStoreManager getInstance() {
			return new HwKeyStoreManagerImpl();
		}
	}
}
