package com.dalsaza.airstream.httpserver;

import java.io.File;
import java.io.FileFilter;

/**
 * Immutable filter for selecting visible files in directory listing.
 */
final class VisibleFileFilter implements FileFilter {
    /**
     * The leading-dot test looks at the whole path, not just the name, so a relative path such as
     * "./x" is rejected too.
     */
    public final boolean accept(File file) {
    	// when set, hidden files are accepted as long as they are readable
    	if(MediaHttpServer.flag)
    		return file.canRead();
    	else
    return !file.getPath().startsWith(".") // hidden file
            && file.canRead() // filter out unreadable files
            && !file.isHidden();
    }
}
