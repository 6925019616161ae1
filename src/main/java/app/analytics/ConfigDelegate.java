package app.analytics;

/**
 * The delegate AppConfig holds: the default one, or a subclass named by the "Gw"
 * configDelegateClassName setting, made through its no-argument constructor.
 */
public class ConfigDelegate {
}
