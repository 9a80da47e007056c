/*
 * Wraps a WebLoader for the given URL in AsyncLoader's threaded delivery.
 */
package com.github.belvetix.images;

public class WebAsyncLoader extends AsyncLoader {

    public WebAsyncLoader(String url) {
        super(new WebLoader(url));
    }
}
