/*
 * Checked exception that carries a name message together with the underlying cause.
 */
package hk.com.dalsavel.widget;

public class InformationSourceException extends Exception {
    public InformationSourceException(String name, Throwable throwable){
        super(name, throwable);
    }
}
