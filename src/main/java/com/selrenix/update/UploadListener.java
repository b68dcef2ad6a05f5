package com.selrenix.update;

import java.io.File;
import java.util.ArrayList;

public interface UploadListener {

    void upload(ArrayList<UploadInfo> uploadInfo);

    void upload(File jsonFile, ArrayList<UploadInfo> uploadInfo);
}
