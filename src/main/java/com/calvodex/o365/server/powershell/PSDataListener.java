package com.calvodex.o365.server.powershell;

/** Receives a native command's result rows, one Hashtable of attribute values per row. */
public interface PSDataListener {
    void updateData(Object data);
}
