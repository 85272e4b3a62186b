/*
 * Sends GET and POST requests through a Ktor HttpClient that runs on a supplied OkHttpClient, and
 * returns the status code and body as an HSHTTPResponse. Each call copies timing values from its
 * params map into request attributes. The retry plugin reads those attributes on every failed
 * attempt to decide whether to repeat it and how long to wait. Only exceptions can trigger
 * retries, never HTTP statuses, and some failures also record an ApiError in SdkStateManager.
 */
package com.dalvitro.mobile_sdk.api_data.transport

import com.dalvitro.mobile_sdk.api_data.ApiError
import com.dalvitro.mobile_sdk.api_data.SdkStateManager
import com.dalvitro.mobile_sdk.configurations.RequestKey
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpRetryDelayContext
import io.ktor.client.plugins.HttpRetryShouldRetryContext
import io.ktor.client.plugins.HttpSend
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.TypeInfo
import java.io.IOException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.reflect.typeOf
import okhttp3.OkHttpClient

internal class KtorHttpTransport(client: OkHttpClient) : RequestTransport {
	/**
	 * Built once per transport, so all requests share its plugins and the wrapped OkHttp engine.
	 */
	internal val httpClient = HttpClient(OkHttp) {
		configureClient(client, this)
	}

	override suspend fun sendRequest(
		url: String,
		headers: HashMap<String, String>,
		params: Map<String, Any?>,
	): HSHTTPResponse {
		// Attributes are set inside the builder so that shouldRetry and retryDelay can read them
		// on every attempt of this request.
		val response = httpClient.prepareGet {
			url(url)
			headers {
				headers.forEach { (key, value) ->
					append(key, value)
				}
			}
			applyAttributes(params)
		}.execute()
		
		// The body is read as the type that HSHTTPResponse's second constructor parameter
		// declares.
		return HSHTTPResponse(response.status.value, response.call.body())
	}

	@OptIn(InternalAPI::class)
	override suspend fun sendRequestWithBody(
		url: String,
		headers: HashMap<String, String>,
		body: Any?,
		params: Map<String, Any?>,
	): HSHTTPResponse {
		val response = httpClient.preparePost {
			url(url)
			when (body) {
				null -> {
					// A null body is sent as NullBody, and bodyType is set directly to Any.
					setBody(NullBody)
					bodyType = TypeInfo(Any::class, typeOf<Any>())
				}
				is OutgoingContent -> setBody(body)
				else -> setBody(body)
			}
			headers {
				headers.forEach { (key, value) ->
					append(key, value)
				}
			}
			applyAttributes(params)
		}.execute()
		
		return HSHTTPResponse(response.status.value, response.call.body())
	}
	
	private fun HttpRequestBuilder.applyAttributes(params: Map<String, Any?>) {
		(params[RequestKey.REQUEST_START_TIME.key()] as Long?)?.let {
			attributes.put(startTimeKey, it)
		}
		
		(params[RequestKey.REQUEST_RETRY_DELAY.key()] as Long?)?.let {
			attributes.put(retryDelayKey, it)
		}
		
		(params[RequestKey.REQUEST_RETRY_INTERVAL.key()] as Long?)?.let {
			attributes.put(retryIntervalKey, it)
		}
	}
	
	private companion object {
		fun configureClient(client: OkHttpClient, config: HttpClientConfig<OkHttpConfig>) {
			config.install(HttpRequestRetry) {
				configureRetry(this)
			}
			
			config.install(HttpSend) {
				configureSend(this)
			}
			
			config.engine {
				configureEngine(client, this)
			}
		}
		
		fun configureRetry(config: HttpRequestRetryConfig) {
			// Retry limits are set so high that the elapsed-time check in shouldRetry, not a
			// count, ends the retries.
			config.retryOnException(maxRetries = Int.MAX_VALUE / 2, retryOnTimeout = false)
			config.maxRetries = Int.MAX_VALUE / 2
			config.retryOnExceptionIf { request, throwable ->
				shouldRetry(this, request, throwable)
			}
			// HTTP error statuses are returned without retrying, as OkHttpTransport does.
			config.retryIf { _, _ -> false }
			config.delayMillis { retry ->
				retryDelay(retry)
			}
		}
		
		fun shouldRetry(
			context: HttpRetryShouldRetryContext,
			request: HttpRequestBuilder,
			throwable: Throwable,
		): Boolean {
			// Throwables flagged by KtorErrors.hasKtorCause are never retried and leave the SDK
			// state unchanged.
			if (KtorErrors.hasKtorCause(throwable)) {
				return false
			}
			
			if (throwable is SSLPeerUnverifiedException) {
				// A peer verification failure is recorded as a pinning error and is never retried.
				SdkStateManager.setState(ApiError.PINNING_ERROR)
				return false
			}
			
			if (throwable is IOException) {
				// A connection error is recorded but still falls through to the interval check, so
				// it may be retried.
				SdkStateManager.setState(ApiError.CONNECTION_ERROR)
			}
			
			// Without a retry interval the request is not retried; otherwise retries stop once it has elapsed since the first attempt.
			val timeout = request.attributes.getOrNull(retryIntervalKey) ?: return false
			// If no start time was passed, the first failing check stores the current time, so the
			// window starts there. Example: with interval 30000 and start 0, a failure at 12000
			// gives 12000 < 30000 and retries, while a failure at 31000 stops.
			val startTime = request.attributes.getOrNull(startTimeKey)
				?: System.currentTimeMillis().also { request.attributes.put(startTimeKey, it) }
			return System.currentTimeMillis() - startTime < timeout
		}
		
		fun HttpRetryDelayContext.retryDelay(retry: Int): Long {
			// Waits the per-request delay, or 5000 ms when none was passed. The retry number is
			// not used.
			return request.attributes.getOrNull(retryDelayKey) ?: 5000L
		}
		
		fun configureSend(config: HttpSend.Config) {
			// Raised so that HttpSend's per-call send cap does not cut off a long retry series.
			config.maxSendCount = Int.MAX_VALUE / 2
		}
		
		fun configureEngine(client: OkHttpClient, config: OkHttpConfig) {
			// Ktor uses this OkHttpClient as it is, so its own settings apply to every request.
			config.preconfigured = client
		}

		/**
		 * These keys use the same names as the RequestKey entries that applyAttributes reads.
		 */
		val startTimeKey = AttributeKey<Long>(RequestKey.REQUEST_START_TIME.key())
		val retryDelayKey = AttributeKey<Long>(RequestKey.REQUEST_RETRY_DELAY.key())
		val retryIntervalKey = AttributeKey<Long>(RequestKey.REQUEST_RETRY_INTERVAL.key())
	}
}
