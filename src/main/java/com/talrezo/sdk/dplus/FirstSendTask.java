/*
 * Posts message 1002 to the sender's handler when run, so the upload request is handled on the
 * handler's own thread.
 */
package com.talrezo.sdk.dplus;

/**
 * 首次发送: asks the sender's handler for an upload (message 1002), which schedules the next ones.
 */
class FirstSendTask implements Runnable {
    private EventSender sender;

    FirstSendTask(EventSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.handler.sendMessage(sender.handler.obtainMessage(1002));
    }
}
