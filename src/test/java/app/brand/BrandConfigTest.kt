/*
 * Checks the per-brand lookups of BrandConfig against fixed expected values for each country code
 * given.
 */
package app.brand

import com.enel.mobile.nexo.R
import org.junit.Assert.assertEquals
import org.junit.Test

class BrandConfigTest {
    @Test
    fun lookups_answerPerBrandAsWritten() {
        val shop = "https://www.brandshop.example/it/it/smart-home/homix"
        // As written, the lookup is case-sensitive: "ES" and the empty code both get the shared
        // shop address, while "es" gets its own.
        assertEquals(
            listOf("https://www.partnershop.example/es/es/smart-home/homix", "http://vendor.example", "http://brandshop.example/br", shop, shop),
            listOf("es", "ro", "br", "ES", "").map(BrandConfig::getHomixUrl)
        )
        assertEquals(listOf(R.style.AppTheme, R.style.DeviceScreenTheme), listOf(BrandConfig.getAppThemeResId("ro"), BrandConfig.getDeviceScreenThemeResId("ro")))
        assertEquals("Homix", BrandConfig.getProductName("es"))
    }
}
