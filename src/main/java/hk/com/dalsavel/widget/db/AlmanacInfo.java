package hk.com.dalsavel.widget.db;

/**
 * One info row's "can" and "cant" texts; either may be null.
 */
public class AlmanacInfo {
   // from the "can" column
   public String suitable;
   // from the "cant" column
   public String unsuitable;
   
   public AlmanacInfo(String p_suitable, String p_unsuitable) {
      suitable = p_suitable;
      unsuitable = p_unsuitable;
   }
}
