/*
 * Callback contract that reports a task's failure with a reason, or its success.
 */
package com.quarator.googleinstaller;

public interface TaskListener {
    boolean onTaskFailed(String reason);

    boolean onTaskSuccessed();
}
