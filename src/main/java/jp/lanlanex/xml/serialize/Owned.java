/*
 * Serializable type whose implementations hand back one related object, typed as a plain Object,
 * through getOwner.
 */
package jp.lanlanex.xml.serialize;

import java.io.Serializable;

public interface Owned extends Serializable {

    public Object getOwner();
    
}
