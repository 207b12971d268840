/*
 * Holds the outcome of one yaml import; the factories set rows to zero and the error to an empty
 * string wherever they do not apply.
 */
package com.jaldevik.hungergames.shared;

public record ImportResult(String file, Status status, int rows, String error) {

    public enum Status { IMPORTED, NOT_EMPTY, NO_FILE, FAILED }

    static ImportResult of(String file, Status status) { return new ImportResult(file, status, 0, ""); }

    static ImportResult imported(String file, int rows) { return new ImportResult(file, Status.IMPORTED, rows, ""); }

    static ImportResult failed(String file, Throwable t) {
        // Reports the message of the root cause rather than of a wrapper.
        Throwable root = t;
        // Climbs to the innermost cause, so a CompletionException around an SQLException reports
        // the SQL message, or the class name when that message is null.
        while (root.getCause() != null && root != root.getCause()) {
            root = root.getCause();
        }
        String message = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
        return new ImportResult(file, Status.FAILED, 0, message);
    }
}
