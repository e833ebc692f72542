/*
 * Wraps RequestBuilder with start byte 0x02, so a caller gets a chunked CardTransfer for a data
 * block and its key parameters in one call.
 */
package com.melvirix.ecard.sdk.protocol;

public class ExchangeFactory {
    public static CardTransfer createRequest(byte[] data, CardTransfer.Params params) {
        return new RequestBuilder()
                .setStx((byte) 0x02)
                .setData(data)
                .setParams(params)
                .build();
    }

}
