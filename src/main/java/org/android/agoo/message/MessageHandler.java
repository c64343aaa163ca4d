/*
 * Callback that receives each delivered message as a JSON string and each error as a code string
 * such as ERROR_DEVICETOKEN_NULL.
 */
package org.android.agoo.message;

public interface MessageHandler {

    void onHandleMessage(String msg);

    void onHandleError(String err);
}
