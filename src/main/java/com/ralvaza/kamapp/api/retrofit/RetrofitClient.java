/*
 * Builds Retrofit service proxies for each API group. The eight accessors share one lazily built
 * Retrofit instance with BASIC logging and OkHttp's default timeouts.
 * getNewInstanceOfRetrofitClient builds a separate instance on every call, with 40-second timeouts
 * and no logging. Both read the base URL from UserSingleton at build time and register the scalars
 * converter before Gson.
 */
package com.ralvaza.kamapp.api.retrofit;

import com.ralvaza.kamapp.api.retrofit.interfaces.FileRetrofitInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.KamappOSRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.LoginRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.MessageRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.ProfileRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.RegistrationRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.RoomRetroApiInterface;
import com.ralvaza.kamapp.api.retrofit.interfaces.UsersRetroApiInterface;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {
	/**
	 * Created on the first accessor call and then reused, so the base URL read at that moment
	 * stays in effect for every later shared call.
	 */
	private static Retrofit retrofitClient = null;

    private static Retrofit getRetrofitClient(){
    	if (retrofitClient == null) {

			OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			// BASIC logs request and response lines but not headers or bodies, so streamed
			// uploads and downloads are not read by the logger.
			logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

			// add logging as last interceptor
			httpClient.addInterceptor(logging);
			OkHttpClient client = httpClient.build();

    		// Retrofit uses the first converter factory that accepts a type, so String and
    		// primitive bodies go through the scalars converter and all other types reach Gson.
    		retrofitClient = new Retrofit.Builder()
				.baseUrl(UserSingleton.getInstance().getBaseUrl())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();

    	}
    	return retrofitClient;
    }

    public static LoginRetroApiInterface login() {
        // Each accessor creates a new proxy on every call, but all proxies send through the single
        // shared OkHttpClient.
        return getRetrofitClient().create(LoginRetroApiInterface.class);
    }

    public static MessageRetroApiInterface message() {
        return getRetrofitClient().create(MessageRetroApiInterface.class);
    }

    public static ProfileRetroApiInterface profile() {
        return getRetrofitClient().create(ProfileRetroApiInterface.class);
    }

    public static RoomRetroApiInterface room() {
        return getRetrofitClient().create(RoomRetroApiInterface.class);
    }

    public static UsersRetroApiInterface users() {
        return getRetrofitClient().create(UsersRetroApiInterface.class);
    }

    public static KamappOSRetroApiInterface kamapp() {
        return getRetrofitClient().create(KamappOSRetroApiInterface.class);
    }

    public static FileRetrofitInterface file() {
        return getRetrofitClient().create(FileRetrofitInterface.class);
    }

    public static RegistrationRetroApiInterface registration() {
        return getRetrofitClient().create(RegistrationRetroApiInterface.class);
    }


	/**
	 * Nothing here is cached or shared with the accessors above: each call builds a fresh
	 * OkHttpClient and Retrofit instance.
	 */
	public static Retrofit getNewInstanceOfRetrofitClient() {
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(40L, TimeUnit.SECONDS)
				.readTimeout(40L, TimeUnit.SECONDS)
				.writeTimeout(40L, TimeUnit.SECONDS)
				.build();

		return new Retrofit.Builder()
				.baseUrl(UserSingleton.getInstance().getBaseUrl())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();
	}
}
