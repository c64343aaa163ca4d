/*
 * Runs on the sender's background looper and handles two message codes. Code 1001 appends one
 * event's JSON plus a trailing comma to the event_info string in Storage and raises event_count.
 * When the count reaches SdkSettings.cacheEventCount and no upload is running, the buffered string
 * is appended to the alifenxi_predata file, and the buffer and count are cleared. Code 1002 starts
 * an UploadThread unless an upload is running and schedules a NextSendTask after sendInterval.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;

final class EventMessageHandler extends Handler {
    private EventSender sender;

    EventMessageHandler(EventSender sender, Looper loop) {
        super(loop);
        this.sender = sender;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1001:

                    JSONObject eventMessage = (JSONObject) msg.obj;
                    // 记录event数据
                    StringBuilder builder = new StringBuilder(Storage.getString(
                            EventSender.context, "event_info", ""));

                    // The trailing comma lets stored events be joined later into a JSON array;
                    // buildUploadPayload strips the last one.
                    builder.append(eventMessage.toString() + ",");
                    // 记录数

                    int count = Storage.getInt(EventSender.context, "event_count", 0);

                    count++;

                    // 保存事件数据

                    Storage
                            .putString(EventSender.context, "event_info", builder.toString());
                    // 保存事件数量
                    Storage.putInt(EventSender.context, "event_count",
                            count);

                    SdkSettings.trace(Storage.getString(EventSender.context, "event_info", ""));
                    // 检测事件数是否到达阈值，到达则写入缓存文件

                    if (!sender.uploading && count >= SdkSettings.cacheEventCount) {
                        try {

                            FileInputStream preInput = null;
                            try {
                                preInput = EventSender.context.openFileInput("alifenxi_predata");
                            } catch (FileNotFoundException e) {

                            }
                            if (preInput != null) {
                                SdkSettings.trace("sdk pre file size: " + preInput.available());
                                // A cache file over 200 KB (204,800 bytes, as reported by
                                // available) is deleted before the append, which discards the
                                // events it held.
                                if (preInput.available() > 200 * 1024) {
                                    EventSender.context.deleteFile("alifenxi_predata");
                                    SdkSettings.debug("sdk pre file size is too large,delete the pre file!");
                                }
                                preInput.close();

                            }
                            FileOutputStream fos = EventSender.context
                                    .openFileOutput("alifenxi_predata", Context.MODE_APPEND);
                            String eventInfo = Storage.getString(
                                    EventSender.context, "event_info", "");

                            fos.write(eventInfo.getBytes());

                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The buffer and count are cleared after the write attempt, whatever its
                        // outcome.
                        Storage.putString(EventSender.context, "event_info", "");

                        Storage.putInt(EventSender.context, "event_count", 0);
                    }
                    break;
                case 1002:
                // 启动发送数据
                    if (!sender.uploading) {
                        new UploadThread(sender).start();
                    }

                    // The next send is scheduled whether or not an upload started.
                    sender.handler.postDelayed(new NextSendTask(sender), SdkSettings.sendInterval);
                    break;
                default:

            }
            super.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
