/*
 * Offers a fixed set of four interface languages, built afresh on each getAvailableLanguages call.
 * Codes are stored lower-case and matched ignoring case. An unknown or null code is replaced by
 * Config's fallback code, and getLanguage returns null if that code is not among the four either.
 */
package cn;

public class Language {
	
	private static final String ENGLISH = "en", DANSK = "da", DEUTSCH = "de", FRANCAIS = "fr";
	
	public final String title, isoString;
	
	private Language(String title, String code){
		this.title = title;
		// Lower-casing here lets lookups compare against a uniform form.
		this.isoString = code.toLowerCase();
	}
	
	public static Language[] getAvailableLanguages(){
		Language[] languages = new Language[4];
		languages[0] = new Language("Dansk", "da");
		languages[1] = new Language("Deutsch", "de");
		languages[2] = new Language("Fran\u00c3\u00a7ais", "fr");
		languages[3] = new Language("English", "en");
		return languages;
	}
	
	public static boolean isLanguageAvailable(String languageISOcode){
		if(languageISOcode != null){
			for(Language language: getAvailableLanguages()){
				if(language.isoString.equalsIgnoreCase(languageISOcode)){
					return true;
				}
			}
		}
		return false;
		
	}
	
	public static Language getLanguage(String languageISO){
		Language chosen = null;
		if(!isLanguageAvailable(languageISO)){
			languageISO = Config.getFallbackLanguageISO();
		}
		for(Language language: getAvailableLanguages()){
			if(language.isoString.equalsIgnoreCase(languageISO)){
				chosen = language;
			}
		}
		return chosen;
	}
	public static Language getFallbackLanguage(){
		return getLanguage(Config.getFallbackLanguageISO());
	}
	
	
}
