package com.melvirix.ecard.network;

import com.android.volley.Response;

/**
 * Receives an ApiRequest's reply: onResponse(Object) with the reply text, or
 * onErrorResponse(VolleyError).
 */
public interface ResponseListener extends Response.Listener<Object>, Response.ErrorListener {
}
