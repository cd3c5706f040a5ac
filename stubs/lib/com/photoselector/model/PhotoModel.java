/*
 * Stand-in for com.photoselector.model.PhotoModel of the PhotoSelector library, which no registry serves:
 * one picked photo (the library returns a List of them as the Serializable extra "photos").
 * Only the members this project calls (the constructor/setter are for whatever picks the photos).
 */
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {
    private String originalPath;

    public PhotoModel() {
    }

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }
}
