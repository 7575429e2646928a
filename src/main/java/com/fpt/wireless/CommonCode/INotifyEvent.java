/*
 * Callback that passes a single integer value to a listener.
 */
package com.fpt.wireless.CommonCode;

public interface INotifyEvent {
    void onNotify(int value);
}
