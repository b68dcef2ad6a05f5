/*
 * Callback receiving found updates, in one variant together with a File.
 */
package com.selrenix.update;

import java.io.File;
import java.util.ArrayList;

public interface UploadListener {

    void upload(ArrayList<UploadInfo> updates);

    void upload(File updateFile, ArrayList<UploadInfo> updates);
}
