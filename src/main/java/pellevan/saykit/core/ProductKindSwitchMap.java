/*
 * Holds a lookup array used when switching over SayKitProductType, mapping each enum ordinal to a
 * case number: Consumable gives 1, NonConsumable 2 and Subscription 3. Each entry is set inside
 * its own try block that catches NoSuchFieldError, so a constant missing at run time leaves its
 * slot at 0 instead of breaking class initialization.
 */
package pellevan.saykit.core;

public abstract class ProductKindSwitchMap {
    public static final int[] $SwitchMap$pellevan$saykit$core$ProductType;

    static {
        int[] productTypeMap = new int[ProductType.values().length];
        try {
            productTypeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ProductType consumable = ProductType.Consumable;
            productTypeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ProductType consumable = ProductType.Consumable;
            productTypeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] kindMap = new int[SayKitProductType.values().length];
        try {
            kindMap[SayKitProductType.Consumable.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            kindMap[SayKitProductType.NonConsumable.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            kindMap[SayKitProductType.Subscription.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$pellevan$saykit$core$ProductType = kindMap;
    }
}
