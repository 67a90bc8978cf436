package co.belvirex.app.productdetails.utils.enums

/**
 * How a product option is chosen: a value of this product, or another product of the same style
 * in another colour.
 */
enum class ProductOptionType {
    STANDARD,
    COLORED_PRODUCT
}
