// Stand-in for Shopify's Mobile Buy SDK (com.shopify.buy3): the error of a failed GraphQL call.
package com.shopify.buy3

/** Network failure, HTTP error status, unreadable response or GraphQL `errors`. */
class GraphError(message: String?, cause: Throwable? = null) : Exception(message, cause)
