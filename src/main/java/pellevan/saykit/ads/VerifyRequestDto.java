/*
 * The fields of a purchase that the SDK reads from the game's purchase JSON before it is checked.
 */
package pellevan.saykit.ads;

public final class VerifyRequestDto {
    private float price;
    private String currency;
    private String transactionId;

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "VerifyRequestDto(price=" + price + ", currency=" + currency + ", transactionId=" + transactionId + ")";
    }
}
