/*
 * Runs purchase persistence tasks on the I/O dispatcher and exposes the purchase DAOs, database,
 * logger and coroutine holder from the service locator. Each suspending method switches context
 * with BuildersKt.withContext and passes a task object that receives this repository and the
 * call's arguments. The dispatcher comes from the coroutine holder, which must be a
 * CoroutineHolderImpl or the cast throws. These methods must be called from a coroutine with the
 * caller's continuation, and the getters only forward to the delegate.
 */
package pellevan.saykit.core;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase;
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao;
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao;
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest;

public final class PurchaseRepository implements PurchaseRepositoryContract, PurchaseRepositoryDependencies {
    /**
     * Source of every dependency this class returns; the constructor stores a ServiceLocator here,
     * so that class implements PurchaseRepositoryDependencies.
     */
    public final PurchaseRepositoryDependencies delegate;

    public PurchaseRepository(ServiceLocator serviceLocator) {
        this.delegate = serviceLocator;
    }

    public final Object savePurchaseAnalytics(PurchaseAnalyticsData analyticsData, PurchaseTaskContinuation continuation) {
        // withContext returns COROUTINE_SUSPENDED while the task is pending, and that value must
        // be handed back so the caller suspends; once the task finishes, its result is dropped and
        // Unit is returned.
        Object withContext = BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new SavePurchaseAnalyticsTask(this, analyticsData, null), continuation);
        return withContext == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? withContext : Unit.INSTANCE;
    }

    public final Object savePurchaseRequest(DbPurchaseRequest dbPurchaseRequest, PurchaseTaskContinuation continuation) {
        // Saves the request on the I/O dispatcher with the same suspend-or-Unit return as
        // savePurchaseAnalytics.
        Object withContext = BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new SavePurchaseRequestTask(this, dbPurchaseRequest, null), continuation);
        return withContext == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? withContext : Unit.INSTANCE;
    }

    public final Object saveFailedConfirmation(String productId, long time, String orderId, PurchaseTaskContinuation continuation) {
        BillingPlatform platform = BillingPlatform.Google;
        // The task gets the product id, time and order id; the return follows the suspend-or-Unit
        // rule above.
        Object withContext = BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new SaveFailedConfirmationTask(this, productId, time, orderId, null), continuation);
        return withContext == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? withContext : Unit.INSTANCE;
    }

    public final Object updateFailedConfirmation(String productId, long time, PurchaseTaskContinuation continuation) {
        BillingPlatform platform = BillingPlatform.Google;
        // Like saveFailedConfirmation but without an order id: the product id and time go to an
        // update task.
        Object withContext = BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new UpdateFailedConfirmationTask(this, productId, time, null), continuation);
        return withContext == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? withContext : Unit.INSTANCE;
    }

    public final Object deleteFailedConfirmations(List list, CleanupTaskContinuation continuation) {
        // Removes the listed failed confirmations on the I/O dispatcher and returns Unit once they
        // are gone.
        Object withContext = BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new DeleteFailedConfirmationsTask(this, list, null), continuation);
        return withContext == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? withContext : Unit.INSTANCE;
    }

    public final Object insertProductInfos(List list, ProductTaskContinuation continuation) {
        // Unlike the save methods, this returns the task's result unchanged, so callers see
        // whatever the insert task produces when it completes.
        return BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new InsertProductInfosTask(this, list, null), continuation);
    }

    public final Object clearProductInfos(CleanupTaskContinuation continuation) {
        // Also returns the task's result unchanged rather than Unit.
        return BuildersKt.withContext((CoroutineDispatcher) ((CoroutineHolderImpl) delegate.getCoroutineHolder()).io.getValue(), new ClearProductInfosTask(this, null), continuation);
    }

    @Override
    public final PurchaseRequestDao getPurchaseRequestDao() {
        // Every getter from here on only forwards to the delegate, so each returns whatever the
        // service locator holds.
        return this.delegate.getPurchaseRequestDao();
    }

    @Override
    public final FailedConfirmationDao getFailedConfirmationDao() {
        return this.delegate.getFailedConfirmationDao();
    }

    @Override
    public final PurchaseAnalyticsDao getPurchaseAnalyticsDao() {
        return this.delegate.getPurchaseAnalyticsDao();
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final CoroutineHolder getCoroutineHolder() {
        return this.delegate.getCoroutineHolder();
    }

    @Override
    public final ProductInfoDao getProductInfoDao() {
        return this.delegate.getProductInfoDao();
    }

    @Override
    public final PurchaseValidationDao getPurchaseValidationDao() {
        return this.delegate.getPurchaseValidationDao();
    }

    @Override
    public final BillingDatabase getBillingDatabase() {
        return this.delegate.getBillingDatabase();
    }
}
