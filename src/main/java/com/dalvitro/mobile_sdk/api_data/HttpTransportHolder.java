/*
 * Creates one shared HTTP transport when the class loads: an OkHttp client with a certificate pin,
 * wrapped in the resilient transport that callers reach through the static field.
 */
package com.dalvitro.mobile_sdk.api_data;

import com.dalvitro.mobile_sdk.api_data.transport.ResilientHttpTransport;
import com.dalvitro.mobile_sdk.configurations.ConfigConstants;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public abstract class HttpTransportHolder {
    public static final ResilientHttpTransport transport;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
        String environment = ConfigConstants.ENVIRONMENT;
        // In OkHttp a "*." pattern covers one subdomain level, so connections to those hosts fail
        // unless the certificate chain holds a key with this SHA-256 hash.
        OkHttpClient client = builder.certificatePinner(pinnerBuilder.add("*.collector.example", "sha256/V5L96iSCz0XLFgvKi7YVo6M4SIkOP9zSkDjZ0EoU6b8=").build()).build();
        transport = new ResilientHttpTransport(client);
    }
}
