/*
 * Stand-in for the Baidu location SDK's LocationClientOption: not the real SDK. The stand-in
 * client keeps only the scan span (how often a started client reports again); the other options
 * are accepted and dropped.
 */
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;

    public enum LocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setIsNeedLocationDescribe(boolean needDescribe) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void setTimeOut(int timeOut) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setProdName(String prodName) {
    }
}
