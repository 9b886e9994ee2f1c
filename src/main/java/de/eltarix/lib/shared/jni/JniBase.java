package de.eltarix.lib.shared.jni;

import de.eltarix.lib.tracelog.Logger;

/**
 * A base class for handling a native JNI link.
 *
 */
public abstract class JniBase {
	
	/**
	 * Handling of the native address, if a native
	 * object is linked with this Java instance.
	 */
	private long nativeAddress = 0;

	/*	#################### 		Properties	######################	*/
    
    public final long getNativeAddress() {
    	// 0 means no native object is attached.
    	return nativeAddress;
    }
    
    public final boolean isAttached() {
    	return 0 != nativeAddress;
    }
    
    public final void setNativeAddress(long n) {
    	// The address is stored without releasing a previously attached object. attachJNI releases
    	// that object first.
    	nativeAddress = n;
    }

    /**
     * Deallocate the linked native object.<BR> 
     * Each subclass have to implement this function.
     * 
     * @param nativeAddr - Address of the native object.
     */
    public abstract void implDestroyJNI(long nativeAddr);
    
    /**
     * Attaches the JNI address to the Java class.
     * 
     * @param nativeAddr - Address of the native class.
     */
    public final void attachJNI(long nativeAddr) {
		// Any object attached before is released before the new address is stored, so attaching
		// twice does not leak the first native object.
		Logger log = Logger.INSTANCE;
		log.d( "class=%s; native=0x%X", getClass().getSimpleName(), nativeAddr);

		// Only be sure: 
		destroyJNI();

		// Store the address.
		nativeAddress = nativeAddr;
	}
    
    /**
     * Calls the native deallocation function and attaches 0 to the private pointer
     * to avoid double clean-up.
     */
    public void destroyJNI()  {
    	if (0!= nativeAddress)  {
			Logger log = Logger.INSTANCE;
			log.d( "class=%s; native=0x%X", getClass().getSimpleName(), nativeAddress);

    		// The subclass frees the object. Resetting the address to 0 afterwards makes a second
    		// call a no-op.
    		implDestroyJNI(nativeAddress);
    		nativeAddress= 0;
    	}
    }
    
	/*	#################### 		Public Functions 	######################	*/
    
    /**
     * Destruction is using the overridable <I>destroyJNI()</I> function
     * for a cleanup.
     * @see Object#finalize()
     */
	@Override
	public final void finalize() {
		Logger log = Logger.INSTANCE;
		// Runs on the finalizer thread and releases the native object if it is still attached. It
		// is final so subclasses cannot skip this cleanup.
		log.fe();

		// Only be sure: 
		destroyJNI();
	}
}
