/*
 * Wraps a FileLoader for the given path in AsyncLoader's threaded delivery.
 */
package com.github.belvetix.images;

public class FileAsyncLoader extends AsyncLoader {

    public FileAsyncLoader(String fileName) {
        super(new FileLoader(fileName));
    }
}
