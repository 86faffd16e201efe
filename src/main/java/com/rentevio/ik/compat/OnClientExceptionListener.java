/*
 * Callback that receives a Throwable reported for a client.
 */
package com.rentevio.ik.compat;

public interface OnClientExceptionListener {
    void onClientException(Throwable throwable);
}
