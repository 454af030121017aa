package device

import android.content.Context

object DeviceTypeDetector {
    enum class DeviceType { PHONE, TABLET }

    /** A screen at least 600dp wide at its narrowest is a tablet. */
    fun getDeviceType(context: Context): DeviceType =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) DeviceType.TABLET else DeviceType.PHONE
}
