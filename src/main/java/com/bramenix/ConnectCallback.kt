package com.bramenix

/** Implemented by the host app: the outcomes of the connect screen. */
interface ConnectCallback {
    /**
     * Every argument is nullable, so implementations must cope with absent values.
     */
    fun onAccountConnected(accountId: String?, workPlatformId: String?, userId: String?)
    fun onAccountDisconnected(accountId: String?, workPlatformId: String?, userId: String?)
    fun onExit(reason: String?, userId: String?)
    fun onConnectionFailure(reason: String?, workPlatformId: String?, userId: String?)
    fun onTokenExpired(userId: String?)
}
