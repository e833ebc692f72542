package com.melvirix.ecard.sdk.firmware;

/**
 * Result of a card request: the reply, or an error code.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onError(int errorCode);

    void onSuccess();
}
