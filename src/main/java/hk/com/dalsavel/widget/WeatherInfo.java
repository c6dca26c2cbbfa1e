package hk.com.dalsavel.widget;

public class WeatherInfo {

  /**
   * Defaults kept when the page lacks a value: "--" for text, -1 for the cartoon.
   */
  String temperature = "--";
  String humidity = "--";
  int weatherCartoon = -1;
  
  // Warning codes parsed from the warning page, or null if none
  int[] weatherWarnings = null;
}
