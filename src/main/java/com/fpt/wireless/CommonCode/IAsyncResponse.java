/*
 * Receives a finished request's code, result and returned text.
 */
package com.fpt.wireless.CommonCode;

public interface IAsyncResponse {
    void processFinish(int request, int result, String data);
}
