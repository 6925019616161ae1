package com.galnovio.wonderfie.member.live;

class LiveRefreshRunnable implements Runnable {
    final MyLiveFragment fragment;
    LiveRefreshRunnable(MyLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The refresh is posted to the UI thread only when the sync reports changes.
        if (fragment.dataSource.syncLiveList() > 0) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.refreshList();
                }
            });
        }
        // Cleared whether or not anything synced.
        fragment.loaded = false;
    }
}
