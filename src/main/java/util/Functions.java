/*
 * Renders the current thread's stack as text for log lines, one frame per line.
 */
package util;

/**
 * Helpers for log lines.
 */
public class Functions {
    /**
     * The calling thread's stack trace as text, one frame per line, starting at the caller.
     */
    public static String getStackTrace() {
        StringBuilder stackTrace = new StringBuilder();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Frame 0 is Thread.getStackTrace and frame 1 this method.
        for (int i = 2; i < elements.length; i++) {
            // The newline-tab-at prefix matches how Java prints exception frames, and the result
            // starts with a newline so it can be appended straight to a message.
            stackTrace.append("\n\tat ").append(elements[i]);
        }
        return stackTrace.toString();
    }
}
