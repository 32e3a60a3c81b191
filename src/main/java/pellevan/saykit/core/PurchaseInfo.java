package pellevan.saykit.core;

public interface PurchaseInfo {
    Price getPrice();

    String getId();

    ProductType getType();
}
