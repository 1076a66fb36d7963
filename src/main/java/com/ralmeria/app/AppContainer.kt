/*
 * Builds the app's object graph once: one Json setup, two Retrofit clients, and the repositories
 * that wrap them. The backend client attaches credentials through an interceptor that reads the
 * auth state on every request. The catalogue client appends its key to every URL. containerFactory
 * lets ViewModels reach these repositories through the Application.
 */
package com.ralmeria.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.ralmeria.app.config.ApiConfig
import com.ralmeria.app.data.repository.AuthRepository
import com.ralmeria.app.data.repository.AuthState
import com.ralmeria.app.data.repository.LibraryRepository
import com.ralmeria.app.data.repository.MediaRepository
import com.ralmeria.app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create

/** Builds the HTTP clients and holds the app's repositories. */
class AppContainer(context: Context) {
    /**
     * Unknown keys are skipped, absent nullable fields decode to their defaults, and null values
     * are left out when encoding. Snake-case naming lets camelCase fields match JSON keys such as
     * access_token.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    val sessionStore = SessionStore(context)

    /** Adds the anon key and the signed-in user's token to every backend call. */
    private val backendAuth = Interceptor { chain ->
        val token = (authRepository.state.value as? AuthState.SignedIn)?.session?.accessToken
        // The token is read each time a request runs, not when the interceptor is built, so it
        // follows the latest session. The authRepository declared below is touched only at that
        // point.
        val request = chain.request().newBuilder().header("apikey", ApiConfig.supabaseKey)
        // Without a signed-in session the call carries the apikey header alone.
        token?.let { request.header("Authorization", "Bearer $it") }
        chain.proceed(request.build())
    }

    private val catalogueKey = Interceptor { chain ->
        val url = chain.request().url.newBuilder().addQueryParameter("api_key", ApiConfig.tmdbKey).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }

    private val backend = retrofit(ApiConfig.supabaseUrl, backendAuth)

    val authRepository: AuthRepository = AuthRepository(backend.create(), sessionStore, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val libraryRepository = LibraryRepository(backend.create(), authRepository)
    val mediaRepository = MediaRepository(retrofit(ApiConfig.tmdbUrl, catalogueKey).create())

    private fun retrofit(baseUrl: String, interceptor: Interceptor) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor(interceptor).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
}

/** A ViewModel factory that builds the ViewModel from the app's container. */
inline fun <reified VM : ViewModel> containerFactory(crossinline create: (AppContainer) -> VM) = viewModelFactory {
    initializer {
        // The cast throws if the creation extras carry no application, or an Application of
        // another class.
        create((this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as RalmeRiaApp).container)
    }
}
