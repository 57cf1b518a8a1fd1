package com.lordavia.minionscore.utils.entity;

/**
 * Name and size (as text, "" when unknown) of a content Uri, from MediaFileUtils.getUriFileInfo.
 */
public class FileInfo {
    private String name;
    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
