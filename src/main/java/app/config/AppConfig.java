/*
 * Exposes one eagerly built AppConfig through getInstance and returns a fixed token string.
 */
package app.config;

public class AppConfig extends BaseConfig{
	private AppConfig(){}
	private static AppConfig instance = new AppConfig();
	
	public static AppConfig getInstance() {
		return instance;
	}
	
	public String getToken() {
		return "YOUR_APP_KEY";
	}
}
