package ai.milera.sdk.api

import okhttp3.OkHttpClient

/** Adds the SDK's API headers to every request, then the session manager's logger. */
fun OkHttpClient.Builder.addHeadersAndLoggerForApi(sessionManager: WixiSessionManager): OkHttpClient.Builder =
    addInterceptor { it.proceed(sessionManager.setHeaders(it.request())) }
        .addInterceptor(sessionManager.constructLoggingInterceptor())
