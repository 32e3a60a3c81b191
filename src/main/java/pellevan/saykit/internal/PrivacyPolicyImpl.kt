/*
 * The privacy policy: the facade picks the link by the language manager's current language.
 */
package pellevan.saykit.internal

class PrivacyPolicyImpl(val dependencies: ServiceLocator)
