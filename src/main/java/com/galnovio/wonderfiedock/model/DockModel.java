/*
 * Plain data holder for one dock model entry, filled by DockManager from the bundled JSON and read
 * when models are listed or opened. Setters store the given references as they are.
 */
package com.galnovio.wonderfiedock.model;

import java.util.List;

public class DockModel {
    private String icon;
    private String label;
    private String name;
    /**
     * Name of the enclosing JSON group; name holds the model's own name.
     */
    private String dockName;
    private String sdkId;
    /**
     * Passed by openModel as the product name to ProductConfig.
     */
    private String sdkRef;
    /**
     * Null when the JSON omits the array or leaves it empty; openModel hands these lists to
     * ProductConfig.
     */
    private List<String> supportDocks;
    private List<String> supportRemotes;

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getDockName() {
        return dockName;
    }

    public String getSdkId() {
        return sdkId;
    }

    public String getSdkRef() {
        return sdkRef;
    }

    public List<String> getSupportDocks() {
        return supportDocks;
    }

    public List<String> getSupportRemotes() {
        return supportRemotes;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDockName(String dockName) {
        this.dockName = dockName;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public void setSdkRef(String sdkRef) {
        this.sdkRef = sdkRef;
    }

    public void setSupportDocks(List<String> supportDocks) {
        this.supportDocks = supportDocks;
    }

    public void setSupportRemotes(List<String> supportRemotes) {
        this.supportRemotes = supportRemotes;
    }
}
