/*
 * Names the two HTTP methods the SDK's requests use.
 */
package com.dalvitro.mobile_sdk.configurations

enum class HttpMethod {
    GET,
    POST
}
