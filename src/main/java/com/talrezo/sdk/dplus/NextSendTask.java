package com.talrezo.sdk.dplus;

/**
 * 定时发送: asks the sender's handler for an upload (message 1002), which posts this task again.
 */
class NextSendTask implements Runnable {
    private EventSender sender;

    NextSendTask(EventSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.handler.sendMessage(sender.handler.obtainMessage(1002));
    }
}
