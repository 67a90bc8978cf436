/*
 * Callback that looks up related products by id and posts them to the view model; the success,
 * failure (logged) and empty-list paths each lower loadingCount once.
 */
package co.belvirex.app.productdetails.modules.details

internal class RelatedProductsIdsHandler(private val viewModel: LegacyProductDetailsViewModel) :
    (List<String>) -> Unit {

    override fun invoke(relatedProductsIds: List<String>) {
        if (relatedProductsIds.isNotEmpty()) {
            viewModel.productsDataSource.findProductsById(
                productsIds = relatedProductsIds,
                success = {
                    viewModel.loadingCount--
                    viewModel.relatedProductsLiveData.postValue(
                        it
                    )
                },
                failure = {
                    viewModel.loadingCount--
                    viewModel.logger.logError("ProductDetailsViewModel", it.localizedMessage, it)
                }
            )
        } else {
            // An empty list makes no request, so the count is lowered here instead.
            viewModel.loadingCount--
        }
    }
}
