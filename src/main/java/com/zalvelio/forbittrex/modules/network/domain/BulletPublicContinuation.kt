/*
 * Posts to the public bullet endpoint on the sandbox or live spot host through the alternate
 * client, unsigned and with no delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

internal class BulletPublicContinuation(
    private val sandbox: Boolean,
    private val mapper: KucoinResponseMapper
) {
    suspend operator fun invoke(): Any? {
        val base = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.kucoin.com"
        val url = "${base}/api/v1/bullet-public"
        return mapper.getAlternateClient().postSocketInfo(url)
    }
}
