/*
 * Checked exception that a creator throws to name the ids it failed to build; a single non-array
 * argument is wrapped into a one-element array.
 */
package jp.lanlanex.ondemand;

/**
 * OnDemandBuilder用の例外.
 */
public class BuildException extends Exception {
	private static final long serialVersionUID = -2707883005237346211L;

	Object[] args;
	
	public BuildException( Object arg ){
		args = ( arg instanceof Object[] ) ? (Object[]) arg : new Object[]{ arg };
	}
	public Object[] getArgs(){
		return args;
	}
}
