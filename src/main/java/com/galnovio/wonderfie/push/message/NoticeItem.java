/*
 * One stored push alert as read back by MessageStore: row sequence, text, type, time in
 * milliseconds and read flag; setRead changes only this object.
 */
package com.galnovio.wonderfie.push.message;

public class NoticeItem {

    int seq;

    boolean read;

    String alert;

    long time;

    String type;

    public String getAlert() {
        return this.alert;
    }

    public int getSeq() {
        return this.seq;
    }

    public long getTime() {
        return this.time;
    }

    public String getType() {
        return this.type;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
