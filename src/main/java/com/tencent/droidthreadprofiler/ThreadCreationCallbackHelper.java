/*
 * Bridges thread lifecycle events into a ThreadCreationCallback, turning each byte-array argument
 * into a String and passing null arrays through as null. ThreadProfiler hands an instance of this
 * helper to its native _doHook call. The three methods then forward creating, created and exiting
 * events one-to-one to the callback, with thread ids unchanged.
 */
package com.tencent.droidthreadprofiler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ThreadCreationCallbackHelper {

	/**
	 * Set once in the constructor; every event is forwarded to this callback and to nothing else.
	 */
	private final ThreadCreationCallback mThreadCreationCallback;

	public ThreadCreationCallbackHelper(@NonNull ThreadCreationCallback threadCreationCallback) {
		mThreadCreationCallback = threadCreationCallback;
	}

	public void _onThreadCreating(@Nullable Thread creationThread,
								  long creationThreadTid,
								  long childThreadTid,
								  @Nullable byte[] javaStack,
								  @Nullable byte[] nativeStack) {
		// Bytes are decoded with the platform default charset through new String(byte[]); a null
		// array stays null rather than becoming an empty string.
		mThreadCreationCallback.onThreadCreating(creationThread,
				creationThreadTid,
				childThreadTid,
				javaStack != null ? new String(javaStack) : null,
				nativeStack != null ? new String(nativeStack) : null);
	}

	void _onThreadCreated(long currentThreadTid,
						  @Nullable byte[] currentThreadName,
						  @Nullable byte[] creationThreadName,
						  @Nullable byte[] javaStack,
						  @Nullable byte[] nativeStack) {
		mThreadCreationCallback.onThreadCreated(
				currentThreadTid,
				currentThreadName != null ? new String(currentThreadName) : null,
				creationThreadName != null ? new String(creationThreadName) : null,
				javaStack != null ? new String(javaStack) : null,
				nativeStack != null ? new String(nativeStack) : null
		);
	}

	void _onThreadExiting(long currentThreadTid,
			  			  @Nullable byte[] currentThreadName,
			  			  @Nullable byte[] creationThreadName,
						  @Nullable byte[] javaStack,
						  @Nullable byte[] nativeStack) {
		mThreadCreationCallback.onThreadExiting(
				currentThreadTid,
				currentThreadName != null ? new String(currentThreadName) : null,
				creationThreadName != null ? new String(creationThreadName) : null,
				javaStack != null ? new String(javaStack) : null,
				nativeStack != null ? new String(nativeStack) : null
		);
	}
}
