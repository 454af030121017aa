/*
 * Small helpers for URL query encoding and the refresh toast.
 */
package com.nordelia.viva.security

import android.content.Context
import android.widget.Toast
import com.enel.mobile.nexo.R
import java.net.URLEncoder

/**
 * URLEncoder writes spaces as '+' and literal pluses as %2B, so only spaces change: "a b+c"
 * becomes "a%20b%2Bc".
 */
fun String.encodeUrlParam(): String =
    URLEncoder
        .encode(this, "UTF-8")
        .replace("+", "%20")

fun Context.showRefreshToast() {
    Toast.makeText(
        this, getText(R.string.einsurance_refreshing_info), Toast.LENGTH_SHORT
    ).show()
}
