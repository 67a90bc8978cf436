/*
 * Builds Storefront GraphQL JSON by hand and wraps it in the SDK's model types, so tests get
 * products, variants and options. A variant object from generateVariantJsonObject, or the private
 * default one, goes into generateProductWithVariants. That method nests each variant, image and
 * metafield as a node inside an edges array, then hands the whole object to the Storefront.Product
 * constructor. Selected options are built from JSON, while product options and tags are applied
 * through setters after the product exists.
 */
package co.belvirex.app.testfactories

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.shopify.buy3.Storefront

/**
 * Builds Storefront products and variants from hand-made GraphQL JSON for tests.
 */
object TestProductJsonFactory {

    /**
     * Shared default id for variants and, through generateProductWithVariants, for the product
     * itself.
     */
    const val DEFAULT_VARIANT_ID = "123"

    /**
     * Every argument has a default, so a test overrides only what it checks; with no arguments the
     * product is titled Boots, is for sale and holds one default variant.
     */
    @Suppress("LongParameterList", "LongMethod")
    fun generateProductWithVariants(
        variants: List<JsonObject> = listOf(defaultVariant()),
        productOptions: List<Storefront.ProductOption> = emptyList(),
        images: List<Pair<String, String>> = emptyList(),
        isAvailableForSale: Boolean = true,
        tags: List<String> = emptyList(),
        productId: String = DEFAULT_VARIANT_ID,
        productTitle: String = "Boots",
        descriptionHtml: String? = "Beautiful boots",
        metafieldJsonObjects: List<JsonObject> = emptyList(),
        metafieldJsonObject: JsonObject? = null,
        aliasedMetafieldJsonObject: Pair<String, JsonObject>? = null,
        onlineStoreUrl: String? = "storeUrl"
    ): Storefront.Product =
        JsonObject().apply {
            addProperty("id", productId)
            addProperty("title", productTitle)
            // A null description leaves the key out entirely, whereas a null onlineStoreUrl is
            // still written, as a JSON null by Gson's addProperty.
            descriptionHtml?.let { addProperty("descriptionHtml", it) }
            addProperty("handle", "handle")
            addProperty("availableForSale", isAvailableForSale)
            addProperty("onlineStoreUrl", onlineStoreUrl)

            // Each variant object is wrapped as the node of one edge, giving the connection shape
            // that the product's variants are read from.
            add("variants", JsonObject().apply {
                add("edges", JsonArray().apply {
                    variants.forEach {
                        add(JsonObject().apply {
                            add("node", it)
                        })
                    }
                })
            })

            add("images", JsonObject().apply {
                add("edges", JsonArray().apply {
                    // The pair's first value is the URL, used for both originalSrc and
                    // transformedSrc, and its second is the alt text; "a.png" to "Front" yields
                    // one node with both sources "a.png" and altText "Front".
                    images.forEach { image ->
                        add(JsonObject().apply {
                            add("node", JsonObject().apply {
                                addProperty("originalSrc", image.first)
                                addProperty("transformedSrc", image.first)
                                addProperty("altText", image.second)
                            })
                        })
                    }
                })
            })

            add("metafields", JsonObject().apply {
                add("edges", JsonArray().apply {
                    metafieldJsonObjects.forEach {
                        add(JsonObject().apply {
                            add("node", it)
                        })
                    }
                })
            })
            metafieldJsonObject?.let { add("metafield", it) }
            // The pair's first value becomes a top-level key, so "color" paired with a metafield
            // object stores that object under "color", beside the plain metafield field.
            aliasedMetafieldJsonObject?.let { add(it.first, it.second) }
        }.run {
            // Options and tags are not encoded in the JSON but set on the built product, and each
            // setter's return value carries the chain.
            Storefront.Product(this)
        }.setOptions(
            productOptions
        ).setTags(tags)

    fun generateStorefrontProductOption(name: String, values: List<String>): Storefront.ProductOption {
        val productOption = Storefront.ProductOption()
        productOption.name = name
        productOption.values = values
        return productOption
    }

    fun generateStorefrontSelectedOption(name: String, value: String): Storefront.SelectedOption {
        val json = JsonObject().apply {
            addProperty("name", name)
            addProperty("value", value)
        }
        return Storefront.SelectedOption(json)
    }

    fun generateVariantJsonObject(
        id: String = DEFAULT_VARIANT_ID,
        isVariantAvailable: Boolean = true,
        imageUrl: String = "",
        alt: String? = null,
        selectedOptions: List<Storefront.SelectedOption> = emptyList(),
        title: String = "",
        presentmentPrices: List<Pair<String, String>> = emptyList()
    ): JsonObject =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("title", title)
            addProperty("availableForSale", isVariantAvailable)
            // An image object is always written, even when imageUrl is empty, and a null alt
            // becomes a JSON null.
            add("image", JsonObject().apply {
                addProperty("altText", alt)
                addProperty("transformedSrc", imageUrl)
            })
            // Only name and value are copied from each SelectedOption.
            add("selectedOptions", JsonArray().apply {
                    selectedOptions.forEach { option ->
                        add(JsonObject().apply {
                            addProperty("name", option.name)
                            addProperty("value", option.value)
                        })
                    }
                }
            )

            add("presentmentPrices", JsonObject().apply {
                add("edges", JsonArray().apply {
                    // Each pair is amount then currency code, so "10.00" to "USD" nests as node,
                    // then price, with amount "10.00" and currencyCode "USD".
                    presentmentPrices.forEach { presentmentPrice ->
                        add(JsonObject().apply {
                            add("node", JsonObject().apply {
                                add("price", JsonObject().apply {
                                    addProperty("amount", presentmentPrice.first)
                                    addProperty("currencyCode", presentmentPrice.second)
                                })
                            })
                        })
                    }
                })
            })
        }

    /**
     * Default for the variants argument above, with id 123, an image URL and one Title option set
     * to Default Title.
     */
    private fun defaultVariant(isVariantAvailable: Boolean = true) =
        generateVariantJsonObject(
            id = DEFAULT_VARIANT_ID,
            isVariantAvailable = isVariantAvailable,
            imageUrl = "https://some-product-image-url",
            selectedOptions = listOf(generateStorefrontSelectedOption("Title", "Default Title")),
            title = "Default Title"
        )

}
