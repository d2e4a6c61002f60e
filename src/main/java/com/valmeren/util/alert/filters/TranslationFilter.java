package com.valmeren.util.alert.filters;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertFilter;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class implements the IAlertFilter for translating system alerts
 * in a specified language
 * 
 * 
 */
public class TranslationFilter implements IAlertFilter {

	/**
	 * Locale to be used for translating messages
	 */
	private Locale oLocale;
	
	/**
	 * A bundle to translate messages into
	 */
	private ResourceBundle oMessages;
	
	/**
	 * For formatting the parameters of a message
	 */
	private MessageFormat oFormatter;
	
	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
		// Country and language default to US and en when their elements are missing, giving the
		// en_US locale.
		String strCountry = Node.getDataWithDefault(Find.firstMatch(configurationNode, "?<countrycode>"), "US");
		String strLanguage = Node.getDataWithDefault(Find.firstMatch(configurationNode, "?<languagecode>"), "en");
		oLocale = new Locale(strLanguage, strCountry);
	}

	/**
	 * @param oAlert
	 */
	public void filter(CordysAlert oAlert) {
		try {
			// The bundle is loaded again for every alert because each alert names its own
			// resource.
			oMessages = ResourceBundle.getBundle(oAlert.getAlertID().getResourceName(), oLocale);
		} catch (MissingResourceException mre) {
		    mre.printStackTrace();
		    // When the configured locale has no bundle, the filter switches to en_US for this
		    // alert only; the configured locale is kept for later alerts.
		    Locale oFallback = new Locale("en", "US");
			try {
				oMessages = ResourceBundle.getBundle(oAlert.getAlertID().getResourceName(), oFallback);
			} catch (MissingResourceException nmre) {
			}
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

        // Failures while formatting are swallowed, so an alert with no bundle or no key for its ID
        // keeps its current localized message.
        oFormatter = new MessageFormat("");
		oFormatter.setLocale(oLocale);
        try {
            oFormatter.applyPattern(oMessages.getString(oAlert.getID()));
           
            oAlert.setLocalizedMessage(oFormatter.format(oAlert.getParameters()));
        } catch (Exception e) {
        }
	}
}
