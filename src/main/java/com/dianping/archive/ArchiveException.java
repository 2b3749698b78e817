package com.dianping.archive;

/**
 * Thrown when bytes are not a valid DPObject archive, or when a DPObject cannot be turned into the
 * model a DecodingFactory asks for.
 */
public class ArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArchiveException(String message) {
        super(message);
    }

    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
