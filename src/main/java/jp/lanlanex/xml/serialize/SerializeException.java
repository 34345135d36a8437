/*
 * Checked exception carrying an optional message and cause, plus a check of its cause chain for
 * jp.lanlanex.framework.FrameworkMarker instances.
 */
package jp.lanlanex.xml.serialize;

public class SerializeException extends Exception {

    public SerializeException() {
    }


    public SerializeException(String message) {
        super(message);
    }


    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }


    public SerializeException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Follows getCause() links starting at the direct cause, so this exception itself is skipped.
     * Returns true at the first cause that is a FrameworkMarker and false once the chain reaches
     * null; instanceof is false for null, so the null test only ends the loop.
     */
    public boolean hasFrameworkCause(){
        try{
            // -- 一番目の原因は自分だとあたりまえすぎるのでとばす
            Throwable t = this ;
            while( true ){
                t = t.getCause();
                if( t instanceof jp.lanlanex.framework.FrameworkMarker ){
                    return true ;
                }
                if( t == null ) break ;
            }
        }catch( Exception ex ){ ex.printStackTrace(); }
        return false ;
    }
}
