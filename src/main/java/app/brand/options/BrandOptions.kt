package app.brand.options

/** What a brand's login screens offer. */
class BrandOptions(val signUp: Boolean, val partnerLogin: Boolean, val barcodeLogin: Boolean)
