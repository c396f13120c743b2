/*
 * Retrofit interface that POSTs a JSON request string to the positioning endpoint and emits the
 * reply decoded as a ParseJson.
 */
package com.samsung.android.samsungnetworklocation.module.positioning;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RestApi {
   @POST("api/v1/wifipos/pos?_method=POST")
   @Headers({"Content-Type:application/json"})
   Observable<ParseJson> request(@Body String inputText);
}
