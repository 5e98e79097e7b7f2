package com.norritix.serge.librarybase;

// Map links and the file names to save them under (PrepareDownloadMaps).
public class CUrlFile {
    public String[] asUrl, asFile;
}
