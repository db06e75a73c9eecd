package libs.epixx.swing;

/**
 * The <code>TreeListener</code> class is the event 
 * listener for TreePanel actions.
 */
public interface TreeListener
{
	/**
	 * Method which is called when a TreePanel action occurred. 
	 * As soon as the method is entered, the transmitted menu 
	 * event should be handled as soon as possible so that 
	 * the garbage collector may destroy the event afterwards.
	 *
	 * @param event <CODE>TreeEvent</CODE> object which is
	 *              created by a tree event
	 */
	
	public void handleTreeEvent(TreeEvent event);
}
