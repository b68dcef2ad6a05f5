/*
 * Mutable holder for one update's metadata, filled field by field and read by upload code.
 */
package com.selrenix.update;

public class UploadInfo {

    public String checksum;
    public String downLink;
    public String description;
    public String comment;
    public String system;

    public String fileName;
    public String version;
    public String product;
    public boolean isBeta = false;
}
