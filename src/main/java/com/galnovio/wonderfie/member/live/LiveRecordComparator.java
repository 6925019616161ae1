/*
 * Orders live records by pageUrl ignoring case, breaks ties by liveId, then negates the result so
 * sorting yields descending order.
 */
package com.galnovio.wonderfie.member.live;

import java.util.Comparator;

class LiveRecordComparator implements Comparator {
    final BroadcastLiveRecordActivity activity;
    LiveRecordComparator(BroadcastLiveRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object o, Object o1) {
        LiveVideo live1 = (LiveVideo) o;
        LiveVideo live2 = (LiveVideo) o1;
        int ret = live1.pageUrl.compareToIgnoreCase(live2.pageUrl);
        // For example, with equal pageUrl values and ids 7 and 4, the difference is 3, so the
        // negated result -3 places id 7 first.
        if (ret == 0) ret = live1.liveId - live2.liveId;
        return -ret;
    }
}
