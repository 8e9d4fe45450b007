/*
 * Builds the property maps that are logged with PhylloConnect.trackEvent, one map shape per event
 * kind. mapOf keeps insertion order, so the logged text lists keys in the order given, for example
 * {url=..., reason=...}.
 */
package com.bramenix

object EventPropertiesBuilder {

    fun webviewProperties(url: String, reason: String?) = mapOf("url" to url, "reason" to reason)

    fun platformPopupProperties(
        url: String, workPlatformName: String, workPlatformId: String, closedBy: String, reason: String
    ) = mapOf(
        "url" to url, "work_platform_name" to workPlatformName, "work_platform_id" to workPlatformId,
        "closed_by" to closedBy, "reason" to reason
    )

    fun externalLinkProperties(url: String, workPlatformName: String, workPlatformId: String) =
        mapOf("url" to url, "work_platform_name" to workPlatformName, "work_platform_id" to workPlatformId)
}
