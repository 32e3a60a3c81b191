/*
 * Logs the requested product ids, then fetches their stored product info through the repository's
 * product info DAO.
 */
package pellevan.saykit.core

internal class GetProductInfoList(
    private val repository: PurchaseRepository,
    private val input: List<String>
) {
    suspend fun run(): List<*> {
        repository.component.getLogger().d("BillingStorage", "getProductInfoList", "input=${input}")
        // Empty input returns an empty list without querying the DAO.
        if (input.isEmpty()) return emptyList<Nothing>()
        return repository.component.getProductInfoDao().query(input)
    }
}
