/*
 * Interface giving access to the ad configuration and the key store.
 */
package pellevan.saykit.core;

public interface ProviderComponent {
   AdConfig getAdConfig();

   KeyStore getKeyStore();
}
