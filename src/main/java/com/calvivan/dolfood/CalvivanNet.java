/*
 * Declares the Retrofit POST endpoints the activities call: checkService and logout send no body,
 * while settoken and maininfo post a SendMainParam as the request body.
 */
package com.calvivan.dolfood;

import com.calvivan.dolfood.RevPacket.RevBase;
import com.calvivan.dolfood.RevPacket.RevCheckService;
import com.calvivan.dolfood.RevPacket.RevMainInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CalvivanNet {
    @POST("checkService")
    Call<RevCheckService> checkService();

    @POST("settoken")
    Call<RevBase> settoken(@Body SendMainParam param);

    @POST("maininfo")
    Call<RevMainInfo> maininfo(@Body SendMainParam param);

    @POST("logout")
    Call<RevBase> logout();

}
