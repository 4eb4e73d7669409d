/*
 * Builds OkHttp clients whose interceptor, while the service state reports connected, runs each
 * request itself on a shared short-timeout client. On a timeout it retries once on a throwaway
 * client bound to the platform's underlying network. When not connected, requests pass down the
 * normal chain. Replies on the connected path are read fully into memory and capped at 8 MiB.
 */
package io.nekohasekai.sagernet.cabinet;

import android.net.Network;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.database.DataStore;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public final class CabinetNetwork {
   public static final CabinetNetwork INSTANCE = new CabinetNetwork();
   /**
    * Has no interceptor, so calling it from intercept never re-enters intercept; its 5-second call
    * timeout bounds the first attempt.
    */
   private static final OkHttpClient viaVpn;

   static {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.callTimeout(5L, TimeUnit.SECONDS);
      viaVpn = builder.build();
   }

   private CabinetNetwork() {
   }

   /**
    * Returns a new client on each call; its 20-second call timeout covers the 5-second first
    * attempt plus the 10-second fallback, 15 seconds in all.
    */
   public final OkHttpClient client() {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.callTimeout(20L, TimeUnit.SECONDS);
      builder.addInterceptor(CabinetNetwork::intercept);
      return builder.build();
   }

   // Executes the request and reads the whole body into memory, refusing bodies over 8 MiB.
   private Response buffered(OkHttpClient client, Request request) throws IOException {
      try (Response response = client.newCall(request).execute()) {
         ResponseBody body = response.body();
         BufferedSource source = body != null ? body.source() : null;
         // request(8388609) is true only if 8 MiB plus one byte can be read, so a body of exactly
         // 8388608 bytes is still accepted.
         if (source != null && source.request(8388609L)) {
            throw new IOException("Cabinet response too large");
         }
         byte[] bytes = body != null ? body.bytes() : new byte[0];
         MediaType type = body != null ? body.contentType() : null;
         // The body is rebuilt from bytes because the try block closes the original response and
         // its stream on exit.
         return response.newBuilder().body(ResponseBody.create(bytes, type)).build();
      }
   }

   // While the service is connected, try through the VPN first and fall back to the underlying network on timeout.
   private static Response intercept(Interceptor.Chain chain) throws IOException {
      Response response;
      if (DataStore.INSTANCE.getServiceState().getConnected()) {
         try {
            response = INSTANCE.buffered(viaVpn, chain.request());
         } catch (InterruptedIOException e) {
            // A timeout caused by the caller cancelling is passed on, not retried.
            if (chain.call().isCanceled()) {
               throw e;
            }

            Network underlyingNetwork = SagerNet.Companion.getUnderlyingNetwork();
            if (underlyingNetwork == null) {
               throw e;
            }

            OkHttpClient.Builder fallbackBuilder = new OkHttpClient.Builder();
            fallbackBuilder.proxy(Proxy.NO_PROXY);
            fallbackBuilder.socketFactory(underlyingNetwork.getSocketFactory());
            // Names resolve on the underlying network as well, so both lookup and sockets are
            // bound to that network.
            fallbackBuilder.dns(hostname -> resolveAll(underlyingNetwork, hostname));
            fallbackBuilder.callTimeout(10L, TimeUnit.SECONDS);
            OkHttpClient fallbackClient = fallbackBuilder.build();

            try {
               response = INSTANCE.buffered(fallbackClient, chain.request());
            } finally {
               // The fallback client is built per retry, so its pooled connections and dispatcher
               // threads are released here whether or not the call succeeded.
               fallbackClient.connectionPool().evictAll();
               fallbackClient.dispatcher().executorService().shutdown();
            }

            return response;
         }

         return response;
      } else {
         return chain.proceed(chain.request());
      }
   }

   private static List resolveAll(Network network, String hostname) throws UnknownHostException {
      return ArraysKt.toList(network.getAllByName(hostname));
   }
}
