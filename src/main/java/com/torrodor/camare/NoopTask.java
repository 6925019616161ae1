/*
 * Runnable whose run method returns at once without doing anything.
 */
package com.torrodor.camare;

class NoopTask implements Runnable {

    @Override
    public void run() {

    }
}
