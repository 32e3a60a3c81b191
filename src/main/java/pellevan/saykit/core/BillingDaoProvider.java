/*
 * Interface through which billing code reaches the billing Room database and each of its DAOs, for
 * product info, purchase requests, failed confirmations, validations and analytics, together with
 * logging and settings.
 */
package pellevan.saykit.core;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase;
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao;
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao;

public interface BillingDaoProvider {
   ProductInfoDao getProductInfo();

   PurchaseRequestDao getPurchaseRequests();

   FailedConfirmationDao getFailedConfirmations();

   PurchaseValidationDao getPurchaseValidations();

   PurchaseAnalyticsDao getPurchaseAnalytics();

   BillingDatabase getDatabase();

   Logger getLogger();

   Settings getSettings();
}
