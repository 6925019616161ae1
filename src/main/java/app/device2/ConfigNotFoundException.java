/*
 * Checked exception whose message reads "section->key is not found".
 */
package app.device2;

public class ConfigNotFoundException extends Exception
{
	public ConfigNotFoundException( String section, String key )
	{
		super( section + "->" + key + " is not found");
	}
} // end of class
