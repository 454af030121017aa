/*
 * Per-brand settings served as static lookups from the companion object, so callers never build an
 * instance. Most lookups return one fixed value whatever brand code is passed. Only the shop URL
 * varies by brand, and the key varies by a test flag.
 */
package app.brand

import app.brand.item.BrandItem
import app.brand.options.BrandOptions
import com.enel.mobile.nexo.R

class BrandConfig {
    companion object Settings {
        private var menuItems: List<BrandItem> = emptyList()
        private var footerItems: List<BrandItem> = emptyList()

        fun getFooterItems(): List<BrandItem> {
            return footerItems
        }

        fun getMenuItems(): List<BrandItem> {
            return menuItems
        }

        @JvmStatic
        fun getAppThemeResId(brand: String): Int {
            return R.style.AppTheme
        }

        @JvmStatic
        fun isLegacyBrand(brand: String): Boolean {
            return false
        }

        fun getDeviceScreenThemeResId(brand: String): Int {
            return R.style.DeviceScreenTheme
        }

        /**
         * Returns the first fixed key when testMode is true and the second otherwise.
         */
        fun getKeyForMode(testMode: Boolean): String {
            return if (testMode) "SLkEaHl0TPeTiADZaMwENQ" else "XdZbPDinQDi2yTC1_IYQGg"
        }

        fun getLogoFileName(brand: String): String {
            return "logo.png"
        }

        fun getBrandSuffix(brand: String): String {
            return ""
        }

        fun getDefaultOptions(): BrandOptions {
            return BrandOptions(true, true, false)
        }

        fun getProductName(brand: String): String {
            return "Homix"
        }

        fun getHomixUrl(brand: String): String {
            // Matches the code exactly and case-sensitively, so "es" gets its own page while "ES"
            // or an empty code falls to the else default.
            return when (brand) {
                "es" -> {
                    "https://www.partnershop.example/es/es/smart-home/homix"
                }
                "ro" -> {
                    "http://vendor.example"
                }
                "br" -> {
                    "http://brandshop.example/br"
                }
                else -> {
                    "https://www.brandshop.example/it/it/smart-home/homix"
                }
            }
        }
    }
}
