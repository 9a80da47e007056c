package com.sydazo.multistop.plugins.list;

import java.io.Serializable;

/**
 * An image of a record: where it is, and whether it was downloaded to the device.
 */
public class ImageInfo implements Serializable {
    private final String url;
    private final boolean downloaded;

    public ImageInfo(String url, boolean downloaded) {
        this.url = url;
        this.downloaded = downloaded;
    }

    public String getUrl() {
        return url;
    }
}
