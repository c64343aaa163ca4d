/*
 * Adds no behaviour: running it posts message 1002 exactly as its parent does.
 */
package com.talrezo.sdk.dplus;

/**
 * 定时发送: the same request for an upload (message 1002) as FirstSendTask; the handler posts this task
 * again after each one.
 */
class NextSendTask extends FirstSendTask {

    NextSendTask(EventSender sender) {
        super(sender);
    }
}
