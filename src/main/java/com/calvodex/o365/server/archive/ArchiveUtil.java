package com.calvodex.o365.server.archive;

/** Archive state that holds audit profiles back; this server archives nothing. */
public class ArchiveUtil {
    public static volatile boolean isArchiveWaitingForNativeQueue = false;

    public static boolean isDataArchiveInProgress() {
        return false;
    }
}
