/*
 * Plain mutable bean with no checks; each getter returns what its setter last stored, or null if
 * the setter was never called.
 */
package com.pelbedor;

import java.util.Map;

/**
 * The attachMetadata block: the format, the entries to write and whether to add source.path.
 */
public class MetadataPluginExtension {
    private String format;
    private Map<String, String> metadata;
    /**
     * Boxed rather than primitive, so an unset flag reads as null and not false.
     */
    private Boolean addSourcePath;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Boolean getAddSourcePath() {
        return addSourcePath;
    }

    public void setAddSourcePath(Boolean addSourcePath) {
        this.addSourcePath = addSourcePath;
    }
}
