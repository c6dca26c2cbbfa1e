/*
 * Fetches two text pages from a weather service over HTTP, decodes them as Big5, and pulls values
 * out with regular expressions. From the current-weather page it takes temperature, humidity and
 * the cartoon number. From the warnings page it takes integer warning codes listed inside an HTML
 * comment. obtain fills a fresh WeatherInfo, doing the current page first and then the warnings. A
 * network or stream failure in either step becomes an InformationSourceException, so the caller
 * gets no partial result. Values that are not matched keep the "--", -1 or null defaults.
 */
package hk.com.dalsavel.widget;

import hk.com.dalsavel.widget.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherSource {
  
  /**********************************************************************
   * Class variables.
   *********************************************************************/
  private static String sCurrentUrl = "http://www.weather.gov.hk/textonly/forecast/englishwx.htm";
  private static String sWarningUrl = "http://www.weather.gov.hk/textonly/warning/warn.htm";
  
  private static Pattern sTemperaturePattern = Pattern.compile(
      "air temperature : ([\\d.]*) degrees celsius", Pattern.CASE_INSENSITIVE);
  private static Pattern sHumidityPattern = Pattern.compile(
      "relative humidity : ([\\d.]*) per cent", Pattern.CASE_INSENSITIVE);
  /**
   * Group 2 holds the number. Group 1 takes the optional single whitespace character after "No.".
   */
  private static Pattern sCartoonPattern = Pattern.compile(
      "weather cartoon : No.(\\s|)([\\d.]*) - ([\\w^n]*)", Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 is the text from after the opening marker line up to a line break before the last
   * "-->" in the page, because the group is greedy.
   */
  private static Pattern sWarningPattern = Pattern.compile(
      "<!--Warning Codes[\\r|\\n|\\r\\n]([\\s\\S.]*)[\\r|\\n|\\r\\n]-->", Pattern.CASE_INSENSITIVE);
  
  public static WeatherInfo obtain(int connTimeout) 
      throws InformationSourceException {
    WeatherInfo info = new WeatherInfo();
    getCurrentWeather(info, connTimeout);
    getWarnings(info, connTimeout);
    
    return info;
  }
  
  private static void getCurrentWeather(WeatherInfo info, int connTimeout) 
      throws InformationSourceException {
    InputStream is = null;
    
    try {
      URL url = new URL(sCurrentUrl);
      URLConnection conn = url.openConnection();
      // connTimeout is in milliseconds, as URLConnection expects.
      conn.setConnectTimeout(connTimeout);
      is = conn.getInputStream();
      
      String content = Utils.toString(is, "Big5");
      info.temperature = match(content, sTemperaturePattern, 1, "--");
      info.humidity = match(content, sHumidityPattern, 1, "--");
      
      String cartoonStr = match(content, sCartoonPattern, 2, null);
      // For example, a matched group "50" becomes 50. With no cartoon line, the value stays -1.
      info.weatherCartoon = (cartoonStr == null) ? -1 : Integer.parseInt(cartoonStr);
      
    } catch (MalformedURLException e) {
      throw new InformationSourceException("Invalid URL", e);
    } catch (IOException e) {
      throw new InformationSourceException("Network Connection Error", e);
    } finally {
      // Closing happens in finally. A failure to close replaces any exception already thrown from
      // the try block.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          throw new InformationSourceException("Close Stream", e);
        }
      }
    }
  }
  
  private static String match(String source, Pattern pat, int group, String defaultValue) {
    Matcher m = pat.matcher(source);
    // Only the first match is used. defaultValue is returned when the pattern never matches.
    return m.find() ? m.group(group) : defaultValue;
  }
  
  private static void getWarnings(WeatherInfo info, int connTimeout) 
      throws InformationSourceException {
    InputStream is = null;
    
    try {
      URL url = new URL(sWarningUrl);
      URLConnection conn = url.openConnection();
      conn.setConnectTimeout(connTimeout);
      is = conn.getInputStream();
      
      String content = Utils.toString(is, "Big5");
      // The empty default makes a page without the comment block yield null warnings instead of a
      // NullPointerException on trim.
      String warningStrs = match(content, sWarningPattern, 1, "").trim();
      if (warningStrs.length() > 0) {
        // One warning code per line. Line ends (CR and LF) collapse, but a code that is not a
        // plain integer makes parseInt throw.
        String[] warningSplit = warningStrs.split("\\s+");
        // Example: a block "21\n35" splits into "21" and "35" and gives {21, 35}.
        int[] warnings = new int[warningSplit.length];
        for (int i = 0; i < warningSplit.length; ++i) {
          warnings[i] = Integer.parseInt(warningSplit[i]);
        }
        info.weatherWarnings = warnings;
        
      } else {
        // null, not an empty array, is the "no warnings" signal that WidgetData.setWeatherInfo
        // checks.
        info.weatherWarnings = null;
      }

    } catch (MalformedURLException e) {
      throw new InformationSourceException("Invalid URL", e);
    } catch (IOException e) {
      throw new InformationSourceException("Network Connection Error", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          throw new InformationSourceException("Close Stream", e);
        }
      }
    }
  }
}
