/*
 * Plain mutable ad record: material and app details plus the URLs pinged when an install starts.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdInfo {

    public MaterialInfo materialInfo;
    public AppInfo appInfo;
    public List<String> installStartMonitorUrls;

    public static class MaterialInfo {
    }

    public static class AppInfo {
        public String packageName;
    }
}
