/*
 * Wraps a ResourceLoader for the given resource id in AsyncLoader's threaded delivery.
 */
package com.github.belvetix.images;

import android.content.res.Resources;

public class ResourceAsyncLoader extends AsyncLoader {

    public ResourceAsyncLoader(Resources resources, int resourceId) {
        super(new ResourceLoader(resources, resourceId));
    }
}
