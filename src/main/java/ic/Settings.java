/*
 * Loads the notification settings of one system/client pair from ic_settings and caches them in a
 * static map keyed by "system / client", so the database is asked only while no entry exists for
 * that key. getSettings is the only way to get an instance. When no row exists or the query
 * throws, it caches and returns the values built by getDefaultSettings, so a failed lookup is not
 * retried for that pair. The constructor replaces an overdue frequency outside the
 * weekly-to-yearly range with weekly.
 */
package ic;

import cn.Config;
import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Object representing the settings of the System/Client chosen in the session.
 */
class Settings {
    
    /*
     * Cached settings per system / client.
     */
    private static final HashMap<String, Settings> instances = new HashMap<>();
    
    private String 
        system, 
        client;
    private Frequency frequency;
    private Language language;
    private String sender_mail;
    private boolean mail_on_response;

    /*
     * Methods of the object.
     */
    private Settings(String system, String client, String languageISO, String sender_mail,int overdue_frequency,boolean mail_on_response) {
        this.system = system;
        this.client = client;
        this.language = Language.getLanguage(languageISO);
        this.sender_mail = sender_mail;
        this.mail_on_response = mail_on_response;
        // An overdue frequency below Frequency.WEEKLY or above Frequency.YEARLY falls back to
        // weekly, so getFrequency only returns a value inside that range.
        this.frequency = (overdue_frequency >= Frequency.WEEKLY && overdue_frequency <= Frequency.YEARLY) ? new Frequency(overdue_frequency) : new Frequency(Frequency.WEEKLY);
    }
    String getSystem() {
        return this.system;
    }
    String getClient() {
        return this.client;
    }
    Frequency getFrequency() {
        return this.frequency;
    }
    Language getLanguage() {
        return this.language;
    }

    String getSender_mail() {
        return sender_mail;
    }

    boolean isMail_on_response() {
        return mail_on_response;
    }
    
    /*
     * Static methods to have an object on each call of a page after checking session. 
     */
    static Settings getSettings(String system, String client) {
        // The key is also the cache key: once any Settings object is stored under it, later calls
        // for the same pair return that object without a query.
        String token = system + " / " + client;
        if (!instances.containsKey(token)) {
            PreparedStatement ps = DB.prepareStatement("SELECT * FROM ic_settings WHERE ic_settings.system = ? AND ic_settings.client = ?; ");
            try {
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is read; further rows for the same pair are ignored.
                if (rs.next()) {
                    instances.put(token, new Settings(
                            system, 
                            client, 
                            rs.getString("notification_language"),
                            rs.getString("notification_sender_mail"),
                            rs.getInt("notification_overdue_frequency"),
                            rs.getBoolean("notification_mail_on_response")
                    ));                    
                } else {
                    Log.log("ic.Settings getSettings did not find any IC settings in the database. -using default Settings.");
                    // Defaults are cached like real rows, so a row added later is not seen by
                    // later calls in this process.
                    instances.put(token, getDefaultSettings(system, client));
                }
            } catch (SQLException e) {
                Log.log("ic.Settings getSettings FAILED! -using default Settings.");
                Log.logException(e);
                instances.put(token, getDefaultSettings(system, client));
            }
        }
        return instances.get(token);
    }
    
    /**
     * The defaults are the fallback language from Config, a fixed sender address, a weekly overdue
     * frequency and no mail on responses.
     */
    private static Settings getDefaultSettings(String system, String client) {
        String notification_language = Config.getFallbackLanguageISO();
        String notification_sender_mail = "support@sender.example";
        int notification_overdue_frequency = Frequency.WEEKLY;
        boolean mail_on_response = false;
        return new Settings(
                system, 
                client, 
                notification_language,
                notification_sender_mail,
                notification_overdue_frequency,
                mail_on_response
        );
    }

}
