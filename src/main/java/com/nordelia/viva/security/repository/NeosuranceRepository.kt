/*
 * Two insurance-server calls made through ApiClient.request, both suspending.
 */
package com.nordelia.viva.security.repository

import android.content.Context
import api.ApiClient
import com.nordelia.viva.security.encodeUrlParam
import util.PreferenceStore

/** The insurance server: the user's profile (by the logged-in e-mail) and wallet. */
class NeosuranceRepository {
    class WalletResponse(val token: String, val wallet: Wallet)

    /**
     * Sends email and homixUid in the POST body; the answer carries a token beside the wallet.
     */
    suspend fun wallet(context: Context, email: String, homixUid: String): WalletResponse =
        ApiClient.request("POST", "insurance/wallet", mapOf("email" to email, "homixUid" to homixUid), WalletResponse::class.java, context = context)

    /**
     * The e-mail comes from the stored preference, not a parameter, and is URL-encoded because it
     * sits in the query string.
     */
    suspend fun getUserInfo(context: Context): NsrUserInfoBody =
        ApiClient.request("GET", "insurance/user?email=" + PreferenceStore.getString(context, "email").encodeUrlParam(), null, NsrUserInfoBody::class.java, context = context)
}
