/*
 * Reads the links that the connect page navigates to. extractOAuthUrl takes the sign-in address
 * out of the raw link text. parseQueryParams copies six named query parameters into a
 * QueryParamModel, and each field is null when its parameter is absent.
 */
package com.bramenix

import android.net.Uri

data class QueryParamModel(
    val authId: String?,
    val workPlatformName: String?,
    val workplatformID: String?,
    val accountID: String?,
    val userId: String?,
    val reason: String?
)

object DeepLinkParser {

    /** The sign-in address: it runs to the link's end, as it carries a query of its own. */
    fun extractOAuthUrl(link: String?): String? {
        val value = link?.substringAfter("oAuthURL=", "")
        return if (value.isNullOrEmpty()) null else Uri.decode(value)
    }

    fun parseQueryParams(link: String?): QueryParamModel? {
        // A null link returns null at once; any other string is parsed, and getQueryParameter
        // decodes each value it finds.
        val uri = Uri.parse(link ?: return null)
        return QueryParamModel(
            uri.getQueryParameter("authorization_id"),
            uri.getQueryParameter("work_platform_name"),
            uri.getQueryParameter("work_platform_id"),
            uri.getQueryParameter("account_id"),
            uri.getQueryParameter("user_id"),
            uri.getQueryParameter("reason")
        )
    }
}
