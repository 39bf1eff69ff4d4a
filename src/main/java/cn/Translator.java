/*
 * Translates UI texts by looking them up in per-language maps read from JSON-like files. There is
 * one instance per supported language, built lazily. getInstance lowercases the code, falls back
 * to the configured language when the code is unsupported, and caches the instance at the
 * language's position in validLanguages. English reads no file, so its getText returns every text
 * unchanged.
 */
package cn;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Translator {
	private final static String validLanguages[] = { "da", "de", "en", "fr" };
	/**
	 * This array is indexed in parallel with validLanguages, so the two must keep the same order
	 * and length.
	 */
	private static final Translator[] currentTranslations = new Translator[validLanguages.length];

	private String languageISOcode = "en";
	private Map<String, String> translation = new HashMap<>();

	public static boolean isLanguageAvailable(String languageISOcode){
		return Arrays.stream(validLanguages).anyMatch(s -> s.equals(languageISOcode));
	}

	public static Translator getInstance(String languageISOcode) {
		// The code is lowercased first so that "DE" matches the lowercase entries.
		languageISOcode = languageISOcode.toLowerCase();
		languageISOcode = isLanguageAvailable(languageISOcode) ? languageISOcode : Config.getFallbackLanguageISO();

		int index = getIndex(languageISOcode);
		if (currentTranslations[index] == null)
			currentTranslations[index] = new Translator(languageISOcode);
		return currentTranslations[index];
	}

	public String getText(String text) {
		// Unknown, null or empty texts are returned as given.
		if (text != null && text.length() > 0 && translation.containsKey(text)) {
			return translation.get(text);
		} else {
			return text;
		}
	}

	public String getText(String text, String[] replacementValues) {
		String translation = getText(text);
		for (int i=0; i < replacementValues.length; i++) {
			// Placeholders are one-based: "User {1} in {2}" with ["A","B"] becomes "User A in B".
			translation = translation.replace("{"+(i+1)+"}", replacementValues[i]);
		}
		return translation;
	}

	private Translator(String languageISOcode) {
		this.languageISOcode = languageISOcode;
		readFile();
	}

	private static int getIndex(String languageISOcode) {
		int index = -1;
		for (int i=0; i<validLanguages.length; i++) {
			if (validLanguages[i].equals(languageISOcode)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void readFile() {
		if (!languageISOcode.equals("en")) {
			// The path is resolved against the working directory, e.g.
			// CN/L10N/translations_de.json where the separator is /.
			String filename = "CN" + File.separator + "L10N" + File.separator + "translations_"+languageISOcode+".json";
			Log.log("Translator looking for "+filename);
			String line="";
			Scanner scanner = null;
			try {
				File f = new File(filename);
				Log.log(f.getAbsolutePath());
				scanner = new Scanner(f, "utf-8");
				while (scanner.hasNextLine()) {
					line = scanner.nextLine().trim();
					// Each line is parsed on its own rather than as JSON. Only the text before the
					// first colon and the piece between the first and second colons are used.
					if (line.indexOf(':') > -1) {
						String[] linecontent = line.split(":");
						if (linecontent.length>1) {
							linecontent[0] = linecontent[0].replaceAll("\""," ").trim();
							// For example, the line "Hello": "Hallo", gives key Hello and value
							// Hallo: the quotes and the trailing quote-comma become spaces, which
							// are then trimmed.
							linecontent[1] = unescapeUnicode(linecontent[1].replaceAll("\","," ").replaceAll("\""," ").trim());
							// putIfAbsent keeps the first entry when a key repeats.
							translation.putIfAbsent(linecontent[0], linecontent[1]);
						}
					}
				}
			} catch (Exception e) {
				// Any error ends reading, but the entries stored so far stay in the map.
				Log.log("Translation file reading stopped reading at:\n"+line);
			} finally {
				if (scanner != null)
					scanner.close();
			}
		} else {
			Log.log("Not reading translation file as language is English.");
		}
	}

	private static String unescapeUnicode(String encoded) {
		int length = encoded.length();
		StringBuilder sb = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			char currChar = encoded.charAt(i);
			if ('\\' == currChar && 'u' == encoded.charAt(i+1)) {
				i++; // Skip the 'u'
				StringBuilder codeBuilder = new StringBuilder(6);
				for (int j = 0; j < 4 && i < length-1; j++) {
					i++; // Read up to 4 hex digits
					char nextChar = encoded.charAt(i);
					codeBuilder.append(nextChar);
				}
				try {
					sb.append((char) Integer.parseInt(codeBuilder.toString(), 16));
				} catch (NumberFormatException e) {
					Log.log("Tried to parse '"+codeBuilder.toString()+"' as int but failed. Original string:\n"+encoded);
					// When the digits do not parse, they are kept as text without the backslash-u
					// prefix.
					sb.append(codeBuilder.toString());
				}
			} else {
				sb.append(currChar);
			}
		}

		return sb.toString();
	}
}
