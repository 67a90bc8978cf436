/*
 * Lookup failures; the collection case puts the id it could not find in its message.
 */
package co.belvirex.app.utils.sealeds.exceptions

sealed class FailedToFindDataException(override val message: String) : Exception() {
    class FailedToFindCollectionException(val collectionId: String) :
        FailedToFindDataException("Failed to find collection $collectionId")
}
