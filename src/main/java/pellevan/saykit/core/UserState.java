/*
 * Mutable holder of per-user flags and ids with plain getters and setters and no synchronization,
 * so a shared instance needs locking from outside. Booleans start false and the reference fields
 * start null until they are set.
 */
package pellevan.saykit.core;

public final class UserState {
    private boolean consetWasGranted;
    private String idfv;
    private boolean isPremium;
    private boolean isSmartUser;
    /**
     * Boxed Integer, so it stays null until a value is set.
     */
    private Integer overriddenSystemLanguage;
    private String playerId;
    private boolean rateAppPopupWasShowed;

    public final boolean getConsetWasGranted() {
        return this.consetWasGranted;
    }

    public final String getIdfv() {
        return this.idfv;
    }

    public final Integer getOverriddenSystemLanguage() {
        return this.overriddenSystemLanguage;
    }

    public final String getPlayerId() {
        return this.playerId;
    }

    public final boolean getRateAppPopupWasShowed() {
        return this.rateAppPopupWasShowed;
    }

    public final boolean isPremium() {
        return this.isPremium;
    }

    public final boolean isSmartUser() {
        return this.isSmartUser;
    }

    public final void setConsetWasGranted(boolean consetWasGranted) {
        this.consetWasGranted = consetWasGranted;
    }

    public final void setIdfv(String idfv) {
        this.idfv = idfv;
    }

    public final void setOverriddenSystemLanguage(Integer overriddenSystemLanguage) {
        this.overriddenSystemLanguage = overriddenSystemLanguage;
    }

    public final void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    /**
     * setPremium and setSmartUser write isPremium and isSmartUser, which are read back by the
     * matching is-prefixed getters.
     */
    public final void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public final void setRateAppPopupWasShowed(boolean rateAppPopupWasShowed) {
        this.rateAppPopupWasShowed = rateAppPopupWasShowed;
    }

    public final void setSmartUser(boolean isSmartUser) {
        this.isSmartUser = isSmartUser;
    }
}
