/*
 * Pairs an int icon value with a text label for one menu entry.
 */
package ait.com.locationfaker.menu;

public class MenuItemApp {

	public int menuIcon;
	public String menuText;
	
	public MenuItemApp(int menuIcon, String menuText) {
		super();
		this.menuIcon = menuIcon;
		this.menuText = menuText;
	}
	
	
}
