/*
 * Listener for three thread lifecycle events. The creating event carries the creating thread and
 * both thread ids. The created and exiting events carry the current thread's id and name along
 * with its creator's name. Every name and stack, and the thread object, may be null.
 */
package com.tencent.droidthreadprofiler;

import android.support.annotation.Nullable;

/**
 * Receives the thread events of the native hook, through ThreadCreationCallbackHelper.
 */
public interface ThreadCreationCallback {

    void onThreadCreating(@Nullable Thread creationThread,
                          long creationThreadTid,
                          long childThreadTid,
                          @Nullable String javaStack,
                          @Nullable String nativeStack);

    void onThreadCreated(long currentThreadTid,
                         @Nullable String currentThreadName,
                         @Nullable String creationThreadName,
                         @Nullable String javaStack,
                         @Nullable String nativeStack);

    void onThreadExiting(long currentThreadTid,
                         @Nullable String currentThreadName,
                         @Nullable String creationThreadName,
                         @Nullable String javaStack,
                         @Nullable String nativeStack);
}
